/*
 * Turns the maps of a folder listing into one UTF-8 XML document and writes it to a caller-owned
 * stream in a single write. Each map becomes one file element whose attributes follow the fixed
 * order of KEYS, with their values escaped.
 */
package com.torsaza.framework.os.android.net.wifi.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Writes a folder listing (FileUtil.readFile) as the XML the WiFi transfer page reads:
 * &lt;files&gt;&lt;file name=".." path=".." type="dir|file" size=".." time=".."/&gt;...&lt;/files&gt;.
 */
public class XmlUtil {

    /**
     * Fixes both which map entries are written and their attribute order; other keys in a map are
     * ignored.
     */
    private static final String[] KEYS = {"name", "path", "type", "size", "time"};

    public void createXml(List<HashMap<String, String>> list, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<files>\n");
        if (list != null) {
            for (HashMap<String, String> entry : list) {
                sb.append("  <file");
                for (String key : KEYS) {
                    String value = entry.get(key);
                    // A missing key leaves its attribute out instead of writing an empty value.
                    if (value != null) {
                        sb.append(' ').append(key).append("=\"").append(escape(value)).append('"');
                    }
                }
                sb.append("/>\n");
            }
        }
        sb.append("</files>\n");
        // The whole document is built in memory first, so nothing reaches out if building fails.
        out.write(sb.toString().getBytes("utf-8"));
        // The stream is flushed but not closed; the caller keeps ownership of it.
        out.flush();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Covers the five characters with a special meaning in XML, so names with quotes or
            // ampersands still give well-formed attributes.
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
