/*
 * Plain holder of one schedule row's text fields, as stored by SQLSchedules.
 */
package com.dormerex.common.data_classes;

public class ScheduleData {

    public String id;
    public String name;
    public String timeslots;
    public String type;
    public String typeID;
    public String start;
    public String stop;
	public String server;
	public String account;

}
