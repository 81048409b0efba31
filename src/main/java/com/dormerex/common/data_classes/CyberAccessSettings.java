/*
 * Builds settings from a JSON text payload in the constructor. cache_expire is required. Each
 * company, PIN and link field is copied only when its key is present, and otherwise keeps its
 * initializer.
 */
package com.dormerex.common.data_classes;

import com.dormerex.common.SupportLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CyberAccessSettings {
    public int cacheExpiration;
    public String companyName = "";
    public String companyLink = "";
    public String companyPhone = "";
    public String companyEmail = "";
    public String companyPhoto = "";
    public boolean flashPINRequired = false;
    public boolean newPINRequired = false;
    public String pinCRC = "";
    public CyberAccessSettings(String p_Payload){

            try {
                JSONObject jo;
                jo = new JSONObject(p_Payload);

                // This is read first and without a has() check. If cache_expire is missing or not
                // an integer, parsing throws here, cacheExpiration stays 0 and every field below
                // keeps its default.
                cacheExpiration = jo.getInt("cache_expire");

                if(jo.has("company_name")) {
                    companyName = jo.getString("company_name");
                }

                if(jo.has("company_link")) {
                    String link = jo.getString("company_link");
                    if (!link.startsWith("https://") && !link.startsWith("http://")) {
                        link = "http://" + link;
                    }
                    companyLink = link;
                }

                if(jo.has("company_phone")) {
                    companyPhone = jo.getString("company_phone");
                }

                if(jo.has("company_email")) {
                    companyEmail = jo.getString("company_email");
                }

                if(jo.has("company_photo")) {
                    companyPhoto = jo.getString("company_photo");
                }

                if(jo.has("require_pin")) {
                    flashPINRequired = jo.getBoolean("require_pin");
                }

                if(jo.has("needs_new_pin")) {
                    newPINRequired = jo.getBoolean("needs_new_pin");
                }

                if(jo.has("pin_crc_hex")) {
                    pinCRC = jo.getString("pin_crc_hex");
                }


            } catch (JSONException e) {
                // The object is still built after a failure. Fields read before the bad key stay
                // set and later ones keep their defaults, so callers cannot tell from the object
                // that parsing stopped.
                SupportLog.log("Could not get Cyber Access settings "+e.getMessage());
            }



    }
}
