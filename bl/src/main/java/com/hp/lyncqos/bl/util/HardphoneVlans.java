package com.hp.lyncqos.bl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.math.IntRange;

/**
 * Operations for hard phone VLAN check
 * 
 */
public class HardphoneVlans {
    public static final String VLAN_SEPARATOR = ",";
    public static final String VLAN_RANGE_SEPARATOR = "-";
    private List<IntRange> vlans;
    
    public HardphoneVlans(final List<IntRange> vlans) {
        this.vlans = vlans;
    }
    
    /**
     * An empty list of ranges makes this always false.
     */
    public boolean contains(final Integer targetVlan) {
        for (IntRange vlanRange: vlans) {
            if (vlanRange.containsInteger(targetVlan))
                return true;
        }
        return false;
    }
    
    /**
     * The set removes duplicates where ranges overlap, so "1-3, 2-4" yields 1, 2, 3, 4 once each.
     */
    public Collection<Integer> getAll() {
        Set<Integer> vlanSet = new HashSet<Integer>(); 
        for (IntRange vlanRange: vlans) {
            for (int vlan=vlanRange.getMinimumInteger(); vlan<=vlanRange.getMaximumInteger(); vlan++)
                vlanSet.add(vlan);
        }           
        return vlanSet;
    }
    
    /**
     * Transform string representation in to instance
     * of HardphoneVlans. 
     * Supported formats:
     * 1) single numbers (e.g. "1", "3234", "2345")
     * 2) comma separated numbers (e.g. "2, 3456", "5, 4, 3, 2, 1", "1, 4, 1, 2")
     * 3) range of numbers (e.g. "10-100", "1000-3000")
     * 4) comma separated ranges (e.g. "1-2, 3-4", "2-10, 1000-3000, 3-5")
     * 5) combinations of comma separated numbers and ranges (e.g. "1, 3-4", "4-5, 10, 1-2, 7")
     * @param vlans input string representation
     * @return instance holding the parsed VLAN ranges
     * @throws NumberFormatException string is not as described above
     */
    public static HardphoneVlans valueOf(final String vlans) throws NumberFormatException {
        // A null input throws NullPointerException at isEmpty. An empty string gives an instance
        // with no ranges.
        ArrayList<IntRange> vlanRanges = new ArrayList<IntRange>();
        if (!vlans.isEmpty()) {
            String[] vlanArray = vlans.split(VLAN_SEPARATOR);
            for (String vlan: vlanArray) {
                // All whitespace inside an element is removed, so " 10 - 20 " parses like "10-20".
                String sanitizedVlan = vlan.replaceAll("\\s+", "");
                // A leading minus is read as the range separator. "-5" splits into "" and "5", so
                // negative values fail with NumberFormatException.
                if (sanitizedVlan.contains(VLAN_RANGE_SEPARATOR)) {
                    // Only the first two parts are used, so "1-2-3" is taken as 1 to 2.
                    String[] vlanRange = sanitizedVlan.split(VLAN_RANGE_SEPARATOR);
                    int lowValue = Integer.parseInt(vlanRange[0]);
                    int highValue = Integer.parseInt(vlanRange[1]);
                    // IntRange orders its bounds, so "20-10" covers the same values as "10-20".
                    vlanRanges.add(new IntRange(lowValue, highValue));
                } else {
                    // A single number becomes a one-value range, for example 7 to 7.
                    vlanRanges.add(new IntRange(Integer.parseInt(sanitizedVlan)));
                }
            }
        }
        return new HardphoneVlans(vlanRanges);
    }
    
    protected List<IntRange> getVlans() {
        return this.vlans;
    }
}
