/*
 * Builds one AdsObject from an XML ads reply. parse hands the text to BaseXMLParser with this
 * object as its GetTagContent callback, and each recognised tag fills one field. Tag names match
 * ignoring case, and a repeated tag overwrites the earlier value.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.objects.AdsObject;

public class ParseAdsResponse implements GetTagContent {

    private String response;
    private AdsObject adsObject;
    private final String Ads_btn_txt = "ads_btn_txt",
            Ads_version = "ads_version",
            Ads_phone = "ads_phone",
            Ads_pic = "ads_pic",
            Ads_txt = "ads_txt";

    public ParseAdsResponse(String response)
    {
        this.response = response;
        adsObject = new AdsObject();
    }

    /**
     * Returns null for a null reply; otherwise it returns the filled object, even when no tags
     * matched.
     */
    public AdsObject parse() {
        if(response == null)
            return null;
        new BaseXMLParser(response, this).parse();
        return adsObject;
    }

    @Override
    public void getTagContent(String tag, String str) {
        if(tag == null) return;
        if(str == null) str = "";
        if(tag.equalsIgnoreCase(Ads_btn_txt))
        {
            adsObject.setBtnText(str);
        }
        else if(tag.equalsIgnoreCase(Ads_phone))
        {
            adsObject.setAdsPhone(str);
        }
        else if(tag.equalsIgnoreCase(Ads_pic))
        {
            adsObject.setAdsPicture(str);
        }
        else if(tag.equalsIgnoreCase(Ads_txt))
        {
            adsObject.setAdsDesc(str);
        }
        else if(tag.equalsIgnoreCase(Ads_version))
        {
            // Text that is not a number gives version 0; e.g. "v2" stores 0.
            int version = 0;
            try
            {
                version = Integer.parseInt(str);
            }catch (Exception e){

            }
            adsObject.setVersion(version);
        }
    }
}
