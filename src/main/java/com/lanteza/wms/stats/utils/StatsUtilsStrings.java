/*
 * Builds display labels for numeric level and table codes by appending a code-specific suffix to a
 * fixed prefix, falling back to a default suffix for any unlisted code. getTableAndLevelName
 * combines the two labels and pads the result with a space on each side.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
    public static String getLevelName(int level)
    {
        // Codes 0 to 3 have their own suffix; negative or larger values take the default branch.
        StringBuilder sb = new StringBuilder(Utils.indexOf("", 1369));

        switch (level)
        {
            case 0:
                sb.append(Utils.indexOf("", 209));
                break;
            case 1:
                sb.append(Utils.indexOf("", 166));
                break;
            case 2:
                sb.append(Severity.getChars(3, ""));
                break;
            case 3:
                sb.append(Severity.getChars(1221, ""));
                break;
            default:
                sb.append(Utils.indexOf("", 147));
                break;
        }

        return sb.toString();
    }


    public static String getTableName(int table)
    {
        // Only tables 0 to 2 are listed; any other value, negative included, gets the default
        // suffix.
        StringBuilder sb = new StringBuilder(Severity.getChars(21, ""));

        switch (table)
        {
            case 0:
                sb.append(Utils.indexOf("", 1475));
                break;
            case 1:
                sb.append(Utils.indexOf("", 3));
                break;
            case 2:
                sb.append(Utils.indexOf("", 93));
                break;
            default:
                sb.append(Utils.indexOf("", 121));
                break;
        }

        return sb.toString();
    }


    public static String getTableAndLevelName(int level, int table)
    {
        StringBuilder sb = new StringBuilder(" ");

        // Level 0 ignores the table argument and uses a fixed ending instead of a table label.
        if (level == 0)
        {
            sb.append(getLevelName(level)).append(Utils.indexOf("", 1081));
        }
        else
        {
            // Example: level 2 and table 1 yield a space, the level 2 label, a space, the table 1
            // label, then the closing space added below.
            sb.append(getLevelName(level)).append(" ").append(getTableName(table));
        }

        sb.append(" ");

        return sb.toString();
    }
}
