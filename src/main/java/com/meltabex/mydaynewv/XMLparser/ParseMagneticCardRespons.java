/*
 * Turns an XML card-check reply into one MagnticCardResult. parse runs BaseXMLParser with this
 * object as the tag callback. Each recognised tag, matched ignoring case, sets one field: colours,
 * text, beep type, driver code, passenger name, or whether sending may continue. Text fields take
 * the tag text as is, with null turned into an empty string. Unknown tags are ignored, and a
 * repeated tag overwrites the earlier value.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.objects.MagnticCardResult;

public class ParseMagneticCardRespons implements GetTagContent {

    private String response;
    private MagnticCardResult magnticCardResult;
    /**
     * Names compared against incoming tags; Txt also matches "TXT" or "txt", since matching
     * ignores case.
     */
    private final String Back_color = "Back_color",
        Text_Color = "Text_Color",
            Txt = "Txt",
                Beep_Type = "Beep_Type",
                    Driver_code = "Driver_code",
                        Can_continue = "Can_continue",
    Passenger_name = "Passenger_name";

    public ParseMagneticCardRespons(String response)
    {
        this.response = response;
        magnticCardResult = new MagnticCardResult();
    }

    /**
     * A null reply gives null; otherwise the result is returned even if no tag matched, holding
     * whatever MagnticCardResult starts with.
     */
    public MagnticCardResult parse() {
        if(response == null)
            return  null;
        new BaseXMLParser(response, this).parse();
        return magnticCardResult;
    }

    @Override
    public void getTagContent(String tag, String str) {
        if(tag == null) return;
        if(str == null) str = "";
        if(tag.equalsIgnoreCase(Back_color))
        {
            magnticCardResult.setBackColor(str);
        }
        else if(tag.equalsIgnoreCase(Text_Color))
        {
            magnticCardResult.setTextColor(str);
        }
        else if(tag.equalsIgnoreCase(Txt))
        {
            magnticCardResult.setText(str);
        }
        else if(tag.equalsIgnoreCase(Beep_Type))
        {
            // Beep type is stored as an int parsed from the tag text. Text that is no number
            // leaves the default beep.
            try
            {
                // Example: "3" sets beep type 3; "3 " with a trailing space throws and is skipped.
                magnticCardResult.setBeepType(Integer.parseInt(str));
            }
            catch (NumberFormatException e) {}
        }
        else if(tag.equalsIgnoreCase(Driver_code))
        {
            magnticCardResult.setDriverCode(str);
        }
        else if(tag.equalsIgnoreCase(Passenger_name)){
            magnticCardResult.setName(str);
        }
        else if(tag.equalsIgnoreCase(Can_continue))
        {
            int num = 0;
            try
            {
                num = Integer.parseInt(str);
            }
            catch (NumberFormatException e) {}
            // Any positive value allows sending. Zero, a negative value or text that is no number
            // blocks it.
            magnticCardResult.setCanSendMessage(num > 0);
        }
    }
}
