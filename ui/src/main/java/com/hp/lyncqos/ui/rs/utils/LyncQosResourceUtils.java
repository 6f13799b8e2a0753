/*
 * Turns session query flags into a SessionCriteriaDTO and checks VLAN lists written as
 * comma-separated numbers or low-high ranges, returning null when a list passes or a one-field
 * JSON error object as a string. validateVlanString runs the format, order and 1 to 4094 checks
 * first and only then calls the one-argument validateDuplidateVlan, which expands the list with
 * getVlanMapFromInput and walks it again through getVlanList. Those helpers throw
 * NumberFormatException on pieces that do not parse, so that order matters. All members are static
 * and share no mutable state.
 */
package com.hp.lyncqos.ui.rs.utils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.hp.lyncqos.model.dto.SessionCriteriaDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LyncQosResourceUtils {

    public static final String MEDIA_TYPE_APPSHARING = "applicationsharing";
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String MEDIA_TYPE_AUDIO = "audio";

    public static final String SESSION_ACTIVE = "active";
    public static final String SESSION_INACTIVE = "inactive";

    private static final int MAX_VLAN_ID = 4094;

    /**
     * Each int flag counts as selected only when it equals 1. The Long times are unboxed, so a
     * null startTime or endTime throws NullPointerException.
     */
    public static SessionCriteriaDTO parseSessionsParams(int activeSession, int appSharing, Long endTime, int inactiveSession,
            Long startTime, int video, int voice) {

        List<String> mediaTypes = new ArrayList<String>();
        SessionCriteriaDTO criteria = new SessionCriteriaDTO();

        // A zero or negative start means no lower bound, so the query begins at epoch 0.
        if (startTime > 0) {
            criteria.setBeginAt(startTime);
        }
        else {
            criteria.setBeginAt(0L);
        }

        if (endTime > 0) {
            criteria.setEndAt(endTime);
        }
        else {
            // A zero or negative end means "now", read once when the criteria are built.
            criteria.setEndAt(System.currentTimeMillis());
        }

        if (appSharing == 1) {
            mediaTypes.add(MEDIA_TYPE_APPSHARING);
        }
        if (video == 1) {
            mediaTypes.add(MEDIA_TYPE_VIDEO);
        }
        if (voice == 1) {
            mediaTypes.add(MEDIA_TYPE_AUDIO);
        }

        // With no media flag set, no list is assigned, so the criteria carry no media filter of
        // their own.
        if (mediaTypes.size() > 0) {
            criteria.setMediaTypes(mediaTypes);
        }

        // The state is set only when exactly one of the two flags is 1; both set or neither set
        // leaves the state unset, so sessions in either state match.
        if (activeSession == 1 && inactiveSession == 0) {
            criteria.setState(SESSION_ACTIVE);
        }
        else if (activeSession == 0 && inactiveSession == 1) {
            criteria.setState(SESSION_INACTIVE);
        }

        return criteria;
    }

    /**
     * Returns null for null, empty or valid input, otherwise a JSON error string. For example,
     * "10-20,30" gives null, "20-10" gives the order error, "5000" gives the format error and
     * "10-20,15" gives the duplicate error for 15.
     */
    public static String validateVlanString(String val) {

        //If no vlan to validate, return null
        if (val == null || val.isEmpty()) {
            return null;
        }

        ArrayList<String> flist = new ArrayList<String>();

        // split drops trailing empty strings, so "," yields an empty array and is flagged invalid.
        String[] list = val.split(",");

        boolean invalid = false;
        if (list.length == 0) {
            invalid = true;
        }
        for (int i = 0; i < list.length; i++) {
            String str = list[i];
            // "-5" splits to ["", "5"], and the empty piece fails to parse later. "5-" splits to
            // just ["5"], so the endsWith test is what rejects it, and "-" splits to an empty
            // array.
            String[] sublist = str.split("-");
            if (sublist.length == 0 || sublist.length > 2 || str.trim().endsWith("-")) {
                invalid = true;
            }
            for (int j = 0; j < sublist.length; j++) {
                flist.add(sublist[j]);
            }
            //If starting index is greater than ending index, return an error
            if (sublist.length == 2) {
                try {
                    // The order check runs before the range check, so "20-10" is reported as out
                    // of order. A piece that does not parse skips this check here and is flagged
                    // in the loop below.
                    if (Integer.valueOf(sublist[0].trim()) > Integer.valueOf(sublist[1].trim())) {
                        StringBuilder errMsg = new StringBuilder("{\"error\":");
                        errMsg.append("\"Invalid input for VLANs [");
                        errMsg.append(str);
                        errMsg.append("]. Lower value should be entered first.\"");
                        errMsg.append("}");
                        return errMsg.toString();
                    }
                }
                catch (NumberFormatException nfe) {
                    //Reported by the format check below
                }
                catch (RuntimeException re) {
                    throw re;
                }
                catch (Exception ex) {
                    //Do nothing
                }
            }
        }

        // Every piece, including both ends of each range, must parse as an int between 1 and
        // 4094. The first failure stops the scan.
        for (String s : flist) {
            try {
                if (Integer.parseInt(s.trim()) > MAX_VLAN_ID || Integer.parseInt(s.trim()) < 1) {
                    invalid = true;
                    break;
                }
            }
            catch (Exception ex) {
                invalid = true;
                break; //not a number
            }
        }

        // This message is the same for every format or range failure and does not name the bad
        // piece.
        if (invalid) {
            StringBuilder errMsg = new StringBuilder("{\"error\":");
            errMsg.append("\"Invalid input for VLANs. Only numbers or a range of numbers ");
            errMsg.append("separated by '-' sign.  Valid VLAN is between 1 and 4094.\"");
            errMsg.append("}");
            return errMsg.toString();
        }

        // Runs only after every piece has parsed, because the expansion helpers would otherwise
        // throw NumberFormatException.
        String dupVlan = validateDuplidateVlan(val);
        if (dupVlan != null) {
            StringBuilder errMsg = new StringBuilder("{\"error\":");
            errMsg.append("\"Duplicate VLAN ["+dupVlan+"] found.\"");
            errMsg.append("}");
            return errMsg.toString();
        }

        //Everything is ok...
        return null;
    }

    /**
     * Marks every VLAN false, then walks each piece again, setting its VLANs to true; meeting a
     * VLAN that is already true means it is covered twice. For "10-20,15", the first piece sets 10
     * to 20 to true, and the piece 15 then finds true and returns "15". The first duplicate found
     * is returned; the input must already be valid.
     */
    public static String validateDuplidateVlan(String val) {
        Integer dupvlan = null;
        Map<Integer, Boolean> comparedMap = getVlanMapFromInput(val); //Vlan map from value string
        ArrayList<String> compareeList = getVlanList(val); //[100-190, 120]
        for (String s1 : compareeList) {
            String[] sublist = s1.split("-");
            Integer low = Integer.valueOf(sublist[0].trim());
            Integer high = null;
            if (sublist.length > 1) {
                // The upper end is capped at 4094, the same cap getVlanMapFromInput uses, so the
                // map and this walk cover the same VLANs.
                high = Math.min(Integer.valueOf(sublist[1].trim()), MAX_VLAN_ID);
            }
            else {
                high = low;
            }

            // A reversed range such as "20-10" makes the loop run zero times, so it adds nothing.
            for (int i = low; i <= high; i++) {
                Boolean b = comparedMap.get(i);
                if (b == null) {
                    continue;
                }
                else {
                    if (b.booleanValue() == false) {
                        comparedMap.put(i, true);
                    }
                    else {
                        //Boolean obj is true, that means duplicate vlan found
                        dupvlan = i;
                        break;
                    }
                }
            }
            if (dupvlan != null) {
                break;
            }
        }

        if (dupvlan != null) {
            return dupvlan.toString();
        }
        else {
            return null;
        }

    }

    /**
     * Returns the first VLAN of val1 that appears anywhere in val2, or null if either list is null
     * or empty. For example, val1 "100-190" and val2 "150,300" give "150". Neither list is
     * format-checked, and repeats within one list are not reported.
     */
    public static String validateDuplidateVlan(String val1, String val2) {

        //If no vlan to validate, return null
        if (val2 == null || val2.length() == 0) {
            return null;
        }
        //If no vlan to validate, return null
        if (val1 == null || val1.length() == 0) {
            return null;
        }

        String errorMsg = null;
        Integer dupvlan = null;
        Map<Integer, Boolean> comparedMap = getVlanMapFromInput(val2); //Vlan map from value string
        ArrayList<String> compareeList = getVlanList(val1); //[100-190, 120]
        for (String s1 : compareeList) {
            String[] sublist = s1.split("-");
            Integer low = Integer.valueOf(sublist[0].trim());
            Integer high = null;
            if (sublist.length > 1) {
                high = Math.min(Integer.valueOf(sublist[1].trim()), MAX_VLAN_ID);
            }
            else {
                high = low;
            }

            for (int i = low; i <= high; i++) {
                Boolean b = comparedMap.get(i);
                if (b != null) {
                    //Vlan is present in both inputs, that means duplicate vlan found
                    dupvlan = i;
                    break;
                }
            }
            if (dupvlan != null) {
                break;
            }
        }

        if (dupvlan != null) {
            return dupvlan.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Maps every VLAN covered by the list to false. Repeats collapse into one key, so "1-3,2,7"
     * gives the keys 1, 2, 3 and 7. A piece that does not parse, including an empty one, throws
     * NumberFormatException.
     */
    public static Map<Integer, Boolean> getVlanMapFromInput(String val) {
        Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
        String[] strarray = val.split(",");
        for (int i = 0; i < strarray.length; i++) {
            String str = strarray[i];
            String[] sublist = str.split("-");
            Integer low = Integer.valueOf(sublist[0].trim());
            Integer high = null;
            if (sublist.length > 1) {
                high = Math.min(Integer.valueOf(sublist[1].trim()), MAX_VLAN_ID);
            }
            else {
                high = low;
            }
            for (int j = low; j <= high; j++) {
                map.put(j, false);
            }
        }

        return map;
    }

    /**
     * Returns list of vlan strings delimited by "," i.e. [100-190, 120]
     * 
     * @param val
     * @return
     */
    public static ArrayList<String> getVlanList(String val) {

        ArrayList<String> list = new ArrayList<String>();
        // Pieces are kept untrimmed, as written; callers trim each end before parsing.
        String[] strarray = val.split(",");
        for (int i = 0; i < strarray.length; i++) {
            list.add(strarray[i]);
        }

        return list;
    }

    /** The text with JSON string escapes, for pasting between the quotes of a JSON reply. */
    public static String escapeJson(String text) {
        // String.valueOf turns null into the text "null". quoteAsString escapes quotes,
        // backslashes and control characters but adds no surrounding quotes.
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(text)));
    }
}
