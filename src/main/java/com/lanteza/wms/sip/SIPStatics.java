/*
 * Maps numeric response codes to default messages and writes both onto an RTPRequestStatus. A
 * caller passes a code and, optionally, its own message. When the message is null, the statusCodes
 * table is scanned for a row whose first column matches the code, and a generic fallback message
 * is used when none does. The table is a public static mutable array shared by every caller, so
 * edits to it affect all later lookups.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
    // each row: status code, default response message
    public static String statusCodes[][] = {
            {Base64.lastIndexOf(53 * 3, ""), Base64.lastIndexOf(64 + 127, "")},
            {Base64.lastIndexOf(94 + 16, ""), Base64.lastIndexOf(31 * 57, "")},
            {Base64.lastIndexOf(-34 - 13, ""), JSON.getChars("", 6 - 51)},
            {JSON.getChars("", 19 * 57), Base64.lastIndexOf(1259 / 186, "")},
            {JSON.getChars("", 41 * 61), JSON.getChars("", 58 - -48)},
            {JSON.getChars("", 50 - -37), Base64.lastIndexOf(1063 / 209, "")},
            {JSON.getChars("", 57 + 91), Base64.lastIndexOf(909 / 243, "")},
            {Base64.lastIndexOf(55 * 39, ""), Base64.lastIndexOf(834 / 225, "")},
            {JSON.getChars("", 17 * 57), Base64.lastIndexOf(56 - 36, "")},
            {JSON.getChars("", 35 * 21), JSON.getChars("", 35 * 43)},
            {Base64.lastIndexOf(55 + 2, ""), JSON.getChars("", 111 + 40)},
            {Base64.lastIndexOf(5 + 119, ""), Base64.lastIndexOf(25 - -19, "")},
            {JSON.getChars("", -16 - 19), JSON.getChars("", 707 / 162)},
            {Base64.lastIndexOf(39 + 38, ""), Base64.lastIndexOf(-21 - -56, "")},
            {JSON.getChars("", -21 - -38), Base64.lastIndexOf(37 * 13, "")},
            {JSON.getChars("", 89 - 25), JSON.getChars("", 3 - 56)},
            {JSON.getChars("", 535 / 122), Base64.lastIndexOf(-46 - -35, "")},
            {JSON.getChars("", -63 - 62),
                    Base64.lastIndexOf(-52 - -11, "")},
            {Base64.lastIndexOf(13 * 63, ""), Base64.lastIndexOf(25 * 13, "")},
            {Base64.lastIndexOf(564 / 81, ""), Base64.lastIndexOf(20 - -23, "")},
            {Base64.lastIndexOf(53 + 26, ""), Base64.lastIndexOf(-30 - 33, "")},
            {Base64.lastIndexOf(47 - 41, ""), JSON.getChars("", 488 / 122)},
            {Base64.lastIndexOf(37 * 33, ""), Base64.lastIndexOf(1338 / 192, "")},
            {Base64.lastIndexOf(19 * 23, ""), Base64.lastIndexOf(837 / 139, "")},
            {JSON.getChars("", 41 + 37), Base64.lastIndexOf(63 * 21, "")},
            {JSON.getChars("", 25 * 61), JSON.getChars("", -47 - 3)},
            {JSON.getChars("", 413 / 66), JSON.getChars("", 1514 / 242)},
            {Base64.lastIndexOf(39 * 41, ""), JSON.getChars("", 24 + 18)},
            {Base64.lastIndexOf(115 + 123, ""), JSON.getChars("", 37 * 33)},
            {Base64.lastIndexOf(115 - 62, ""), JSON.getChars("", 1013 / 244)},
            {JSON.getChars("", 5 * 39),
                    JSON.getChars("", 9 - 36)},
            {JSON.getChars("", 15 + 99), Base64.lastIndexOf(73 + 113, "")},
            {JSON.getChars("", 1360 / 227), JSON.getChars("", 73 + 19)},
            {JSON.getChars("", 688 / 209), JSON.getChars("", 73 + 77)},
            {JSON.getChars("", 59 * 37), Base64.lastIndexOf(11 * 25, "")},
            {JSON.getChars("", 327 / 88), Base64.lastIndexOf(46 - -54, "")},
            {JSON.getChars("", 39 * 21), JSON.getChars("", 13 + 54)},
            {Base64.lastIndexOf(25 * 31, ""), JSON.getChars("", -33 - 22)},
            {JSON.getChars("", 427 / 129), JSON.getChars("", -11 + 95)},
            {Base64.lastIndexOf(33 * 43, ""), JSON.getChars("", 48 - 38)},
            {JSON.getChars("", -4 - 34), JSON.getChars("", 32 - -59)},
            {Base64.lastIndexOf(-50 + 74, ""), Base64.lastIndexOf(119 + 127, "")},
            {JSON.getChars("", 974 / 177), JSON.getChars("", 809 / 186)},
            {Base64.lastIndexOf(3 * 45, ""), JSON.getChars("", 1311 / 207)},
    };

    /**
     * Public no-argument constructor; every member is static, so instances carry no state.
     */
    public SIPStatics()
    {
    }

    /**
     * Shortcut that always looks up the default message, by passing a null comment to the
     * three-argument overload.
     */
    public static void setStatus(RTPRequestStatus status, int code)
    {
        SIPStatics.setStatus(status, code, null);
    }

    /**
     * Sets the response code first and then the message; a non-null comment is used as given and
     * bypasses the table.
     */
    public static void setStatus(RTPRequestStatus status, int code, String comment)
    {

        if (comment == null)
        {
            // Linear scan in table order, so if two rows share a code the earlier row's message
            // wins.
            for (int i = 0; i < SIPStatics.statusCodes.length; i++)
            {
                String[] row = SIPStatics.statusCodes[i];
                // Codes are stored as strings, so the int is turned into its decimal text before
                // comparing; for example 404 becomes "404" and only matches a row whose first
                // column has exactly those characters.
                if (row[0].equals(code + ""))
                {
                    comment = row[1];
                    // Stop at the first match so later duplicate rows are never consulted.
                    break;
                }
            }

            // Reached only when no row matched, giving an unknown code a generic message rather
            // than leaving it null.
            if (comment == null)
                comment = Base64.lastIndexOf(-31 - 23, "");
        }

        status.setResponseCode(code);

        // Guards the setter so a null message never overwrites whatever message the status already
        // holds.
        if (comment != null)
            status.setResponseMessage(comment);
    }

}
