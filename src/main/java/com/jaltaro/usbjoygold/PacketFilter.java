/*
 * Keeps a controller's list of byte-rewrite rules and moves it to and from JSON: deserialize
 * rebuilds the rules from stored text, apply runs them over a report, and serialize writes them
 * back. The rules list is public, so callers may also edit it directly between these calls.
 */
package com.jaltaro.usbjoygold;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A controller's byte-rewrite rules, applied to every raw report before it is parsed. Each rule
 * sets byte target of the output to (input byte source AND and) XOR xor: with and 0 it writes a
 * constant, with xor 255 it inverts, and with source != target it moves a byte.
 */
public class PacketFilter {
    public final ArrayList<Rule> rules = new ArrayList<Rule>();

    /**
     * With the defaults, and 255 keeps every bit and xor 0 changes none, so a rule giving only
     * target and source copies one byte.
     */
    public static class Rule {
        public int target;
        public int source;
        public int and = 255;
        public int xor;
    }

    /**
     * Returns a rewritten copy of data, as long as data; every rule reads the unfiltered bytes.
     */
    public byte[] apply(byte[] data) {
        // Reading from data rather than out means rules {target 0, source 1} and {target 1, source
        // 0} swap bytes 0 and 1 instead of copying one byte into both.
        byte[] out = data.clone();
        for (int i = 0; i < rules.size(); i++) {
            Rule r = rules.get(i);
            // A rule with an index outside the report is skipped rather than throwing, so a rule
            // meant for a longer report does nothing on a short one.
            if (r.target >= 0 && r.target < out.length && r.source >= 0 && r.source < data.length) {
                // Example: byte 0x3C with and 0x0F and xor 0xFF gives 0x0C ^ 0xFF = 0xF3. When two
                // rules share a target, the later one wins.
                out[r.target] = (byte) ((data[r.source] & r.and) ^ r.xor);
            }
        }
        return out;
    }

    /**
     * The rules as a JSON array. For storage the double quotes become single quotes, so the text
     * fits a quoted XML attribute of a profile file; deserialize(String) reads either form.
     */
    public String serialize(boolean forStorage) {
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < rules.size(); i++) {
                Rule r = rules.get(i);
                JSONObject o = new JSONObject();
                o.put("target", r.target);
                o.put("source", r.source);
                o.put("and", r.and);
                o.put("xor", r.xor);
                list.put(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text = list.toString();
        // The JSON holds only numbers, so the swap touches nothing but the key delimiters, giving
        // text such as [{'target':0,...}].
        return forStorage ? text.replace('"', '\'') : text;
    }

    /**
     * Replaces the rules with those in text; "" means none. Unreadable text leaves no rules.
     */
    public void deserialize(String text) {
        rules.clear();
        if (text == null || text.trim().length() == 0) {
            return;
        }
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Rule r = new Rule();
                r.target = o.getInt("target");
                // Missing fields fall back: source to target, and to 255 and xor to 0, so
                // {"target":3} alone leaves byte 3 unchanged.
                r.source = o.optInt("source", r.target);
                r.and = o.optInt("and", 255);
                r.xor = o.optInt("xor", 0);
                rules.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rules.clear();
        }
    }
}
