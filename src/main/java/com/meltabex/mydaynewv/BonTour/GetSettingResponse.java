/*
 * Response body shape read by the getSetting call: data holds a settings list whose items carry
 * Key and Value strings plus other string fields.
 */
package com.meltabex.mydaynewv.BonTour;

import java.util.ArrayList;

public class GetSettingResponse{

    public Data data;

    public class Data{

        public ArrayList<Item> settings;

        public class Item{
            public String ID;
            public String Key;
            public String Value;
            public String Desc;
            public String Created;
            public String Modified;

        }

    }

}
