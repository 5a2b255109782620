/*
 * Collects a list of DriveMessage rows from an XML reply. Tag callbacks fill the current
 * DriveMessage, and an EndRow tag closes it: the message is appended and a fresh one is started.
 * Fields that arrive after the last EndRow are never added, so a reply without EndRow yields an
 * empty list.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.objects.DriveMessage;

import java.util.ArrayList;

public class ParseDriveMessagesResponse implements GetTagContent {

    private String response;
    private ArrayList<DriveMessage> driveMessages;
    /**
     * The row being filled; it is replaced, not cleared, at each EndRow, so rows already added
     * stay untouched.
     */
    private DriveMessage driveMessage;
    private final String   Fixed_message_code = "fixed_msg_code",
                Msg_description = "msg_description",
            Verify_driver = "verify_driver";

    public ParseDriveMessagesResponse(String response)
    {
        driveMessages = new ArrayList<DriveMessage>();
        this.response = response;
        driveMessage = new DriveMessage();
    }

    /**
     * Returns null only for a null reply.
     */
    public ArrayList<DriveMessage> parse() {
        if(response == null)
            return null;
        new BaseXMLParser(response, this).parse();
        return driveMessages;
    }

    @Override
    public void getTagContent(String tag, String str) {
        if(tag == null) return;
        if(str == null) str = "";
        if(tag.equalsIgnoreCase(Fixed_message_code))
        {
            driveMessage.setMessageCode(str);
        }
        else if(tag.equalsIgnoreCase(Msg_description))
        {
            driveMessage.setMessageDescription(str);
        }
        else if(tag.equalsIgnoreCase(Verify_driver))
        {
            int num = 0;
            try
            {
                num = Integer.parseInt(str);
            }
            catch (NumberFormatException e) {}
            // Any positive number means the driver must verify. Zero, a negative number or text
            // that is no number clears it.
            driveMessage.setMustVerifyDriver(num > 0);
        }
        else if(tag.equals("EndRow"))
        {
            // Unlike the other tags, EndRow matches case-sensitively.
            driveMessages.add(driveMessage);
            driveMessage = new DriveMessage();
        }

    }
}
