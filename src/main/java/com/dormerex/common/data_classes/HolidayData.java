/*
 * Plain holder for one holiday row; SQLHolidays stores each field as text.
 */
package com.dormerex.common.data_classes;

public class HolidayData {
    public String id;
    public String name;
    public String subsystem;
    public String year;
    public String month;
    public String day;
    public String server;
    public String account;
}
