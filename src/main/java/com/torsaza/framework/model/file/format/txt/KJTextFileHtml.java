package com.torsaza.framework.model.file.format.txt;

import com.torsaza.framework.model.file.RandomAccessMemFile;
import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.HyperLinks;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page of a CHM or EPUB book (HTML) turned into plain text for the text engine: tags give
 * line breaks, scripts and styles are dropped, entities decoded, and the links ("a href") and
 * anchors ("name"/"id") are kept with their text positions. The text is held as UTF-16LE bytes,
 * so a text position is twice the character index.
 */
public class KJTextFileHtml extends KJTextFile {
    /** Resolves a link of this page to a book path, null when it leads nowhere in the book. */
    public interface LinkResolver {
        String getLinkPath(String url);
    }

    private static final Pattern CHARSET = Pattern.compile(
            "(?:charset|encoding)\\s*=\\s*[\"']?\\s*([A-Za-z0-9_\\-:.]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile(
            "([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");
    private static final Map<String, Character> ENTITIES = new HashMap<String, Character>();

    static {
        String[][] e = {
                {"nbsp", "\u00A0"}, {"lt", "<"}, {"gt", ">"}, {"amp", "&"}, {"quot", "\""},
                {"apos", "'"}, {"copy", "\u00A9"}, {"reg", "\u00AE"}, {"trade", "\u2122"},
                {"mdash", "\u2014"}, {"ndash", "\u2013"}, {"hellip", "\u2026"}, {"middot", "\u00B7"},
                {"ldquo", "\u201C"}, {"rdquo", "\u201D"}, {"lsquo", "\u2018"}, {"rsquo", "\u2019"},
                {"laquo", "\u00AB"}, {"raquo", "\u00BB"}, {"bull", "\u2022"}, {"times", "\u00D7"},
                {"divide", "\u00F7"}, {"deg", "\u00B0"}, {"sect", "\u00A7"}, {"para", "\u00B6"},
                {"emsp", "\u2003"}, {"ensp", "\u2002"}, {"thinsp", "\u2009"}, {"shy", ""},
        };
        for (String[] kv : e) {
            ENTITIES.put(kv[0], kv[1].length() > 0 ? kv[1].charAt(0) : '\u0000');
        }
    }

    /** A link or anchor found in the page, in text positions. */
    private static final class LinkInfo {
        final String url;
        final String name;
        final long begin;
        long end;

        LinkInfo(String url, String name, long begin) {
            this.url = url;
            this.name = name;
            this.begin = begin;
            this.end = begin;
        }
    }

    private final List<LinkInfo> linkInfos = new ArrayList<LinkInfo>();
    private HyperLinks links;
    private final LinkResolver resolver;

    /**
     * @param html       the page bytes
     * @param path       book path of the page ("container:inner")
     * @param defCharset charset when the page names none
     * @param resolver   link resolution for getHyperLinkPath, may be null
     */
    public KJTextFileHtml(byte[] html, String path, String defCharset, LinkResolver resolver) {
        super();
        this.resolver = resolver;
        String text = convert(decode(html, defCharset));
        char[] cs = text.toCharArray();
        byte[] data = new byte[cs.length * 2];
        for (int i = 0; i < cs.length; i++) {
            data[2 * i] = (byte) cs[i];
            data[2 * i + 1] = (byte) (cs[i] >> 8);
        }
        file = new RandomAccessMemFile(data, path);
        encoder = TextEncoding.getEncoding("UTF-16LE");
    }

    /** The page is made in the constructor; there is nothing to open by path. */
    @Override
    public boolean open(String filePath) {
        return isOpen();
    }

    @Override
    public CharSequence getFormatName() {
        return "HTML";
    }

    @Override
    public long getTextLength() {
        return isOpen() ? file.getLength() : 0;
    }

    @Override
    public int read(byte[] buf, int offset, int count) {
        if (!isOpen() || count <= 0 || !file.seek(txtCurPos)) {
            return -1;
        }
        int n = file.read(buf, offset, count);
        if (n > 0) {
            txtCurPos += n;
        }
        return n;
    }

    @Override
    public boolean canBuildChapters() {
        return false;
    }

    @Override
    public HyperLinks getHypterLinks() {
        if (links == null && !linkInfos.isEmpty()) {
            HyperLinks hl = new HyperLinks();
            for (LinkInfo li : linkInfos) {
                hl.add(new HyperLink(li.begin, li.end, li.url, li.name));
            }
            links = hl;
        }
        return links;
    }

    @Override
    public String getHyperLinkPath(HyperLink link) {
        return link != null && resolver != null ? resolver.getLinkPath(link.url) : null;
    }

    // ---- HTML to text ----

    private static String decode(byte[] html, String defCharset) {
        if (html == null) {
            return "";
        }
        int bom = TextEncoding.bomLength(html, html.length);
        if (bom > 0) {
            String cs = bom == 3 ? "UTF-8" : ((html[0] & 0xFF) == 0xFF ? "UTF-16LE" : "UTF-16BE");
            return new String(html, bom, html.length - bom, Charset.forName(cs));
        }
        int headLen = Math.min(html.length, 2048);
        String head = new String(html, 0, headLen, Charset.forName("ISO-8859-1"));
        Matcher m = CHARSET.matcher(head);
        String name = m.find() ? m.group(1) : defCharset;
        Charset cs;
        try {
            cs = Charset.forName(name);
        } catch (Exception e) {
            cs = Charset.forName(TextEncoding.DefaultAnsiCharsetName);
        }
        return new String(html, cs);
    }

    private boolean inPre;
    private boolean lastWasSpace = true;
    private LinkInfo openLink;

    private String convert(String html) {
        StringBuilder out = new StringBuilder(html.length() / 2 + 16);
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                if (html.startsWith("<!--", i)) {
                    int e = html.indexOf("-->", i + 4);
                    i = e < 0 ? n : e + 3;
                    continue;
                }
                int e = tagEnd(html, i + 1);
                if (e < 0) {
                    appendText(out, html.substring(i));
                    break;
                }
                String tag = html.substring(i + 1, e);
                i = e + 1;
                String name = tagName(tag);
                if (name.equals("script") || name.equals("style") || name.equals("head")) {
                    if (!tag.endsWith("/")) {
                        int close = indexOfIgnoreCase(html, "</" + name, i);
                        int closeEnd = close < 0 ? -1 : tagEnd(html, close + 1);
                        i = closeEnd < 0 ? n : closeEnd + 1;
                    }
                    continue;
                }
                handleTag(out, tag, name);
            } else {
                int e = html.indexOf('<', i);
                if (e < 0) {
                    e = n;
                }
                appendText(out, html.substring(i, e));
                i = e;
            }
        }
        closeLink(out);
        return out.toString();
    }

    private static int tagEnd(String html, int from) {
        char quote = 0;
        for (int k = from; k < html.length(); k++) {
            char c = html.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return k;
            }
        }
        return -1;
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        int n = s.length() - what.length();
        for (int k = Math.max(0, from); k <= n; k++) {
            if (s.regionMatches(true, k, what, 0, what.length())) {
                return k;
            }
        }
        return -1;
    }

    private static String tagName(String tag) {
        int k = 0;
        int n = tag.length();
        if (k < n && tag.charAt(k) == '/') {
            ++k;
        }
        int s = k;
        while (k < n && !Character.isWhitespace(tag.charAt(k)) && tag.charAt(k) != '/' && tag.charAt(k) != '>') {
            ++k;
        }
        String name = tag.substring(s, k).toLowerCase(Locale.US);
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<String, String>();
        int k = 0;
        while (k < tag.length() && !Character.isWhitespace(tag.charAt(k))) {
            ++k;
        }
        Matcher m = ATTR.matcher(tag.substring(k));
        while (m.find()) {
            String v = m.group(2);
            if (v == null) {
                v = "";
            } else if (v.length() >= 2 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) {
                v = v.substring(1, v.length() - 1);
            }
            attrs.put(m.group(1).toLowerCase(Locale.US), decodeEntities(v));
        }
        return attrs;
    }

    private static boolean isBlock(String name) {
        return name.equals("p") || name.equals("div") || name.equals("br") || name.equals("li")
                || name.equals("tr") || name.equals("h1") || name.equals("h2") || name.equals("h3")
                || name.equals("h4") || name.equals("h5") || name.equals("h6") || name.equals("hr")
                || name.equals("blockquote") || name.equals("pre") || name.equals("dd") || name.equals("dt")
                || name.equals("table") || name.equals("ul") || name.equals("ol") || name.equals("section")
                || name.equals("article") || name.equals("title") || name.equals("center");
    }

    private void handleTag(StringBuilder out, String tag, String name) {
        boolean closing = tag.startsWith("/");
        if (name.equals("pre")) {
            inPre = !closing;
        }
        if (isBlock(name)) {
            newLine(out, name.equals("br"));
        } else if (name.equals("td") || name.equals("th")) {
            if (!closing) {
                appendText(out, " ");
            }
        }
        if (closing) {
            if (name.equals("a")) {
                closeLink(out);
            }
            return;
        }
        if (tag.indexOf('=') < 0) {
            if (name.equals("a")) {
                closeLink(out);
            }
            return;
        }
        Map<String, String> attrs = attributes(tag);
        String anchor = attrs.get("id");
        if (anchor == null && name.equals("a")) {
            anchor = attrs.get("name");
        }
        if (anchor != null && anchor.length() > 0) {
            linkInfos.add(new LinkInfo(null, anchor, out.length() * 2L));
        }
        if (name.equals("a")) {
            closeLink(out);
            String href = attrs.get("href");
            if (href != null && href.length() > 0) {
                openLink = new LinkInfo(href.trim(), null, out.length() * 2L);
            }
        } else if (name.equals("img")) {
            String alt = attrs.get("alt");
            if (alt != null && alt.trim().length() > 0) {
                appendText(out, "[" + alt.trim() + "]");
            }
        }
    }

    private void closeLink(StringBuilder out) {
        if (openLink != null) {
            openLink.end = out.length() * 2L;
            if (openLink.end > openLink.begin) {
                linkInfos.add(openLink);
            }
            openLink = null;
        }
    }

    private void newLine(StringBuilder out, boolean always) {
        int len = out.length();
        if (always || (len > 0 && out.charAt(len - 1) != '\n')) {
            out.append('\n');
        }
        lastWasSpace = true;
    }

    private void appendText(StringBuilder out, String raw) {
        String text = decodeEntities(raw);
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '\u0000') {
                continue;
            }
            if (!inPre && (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f')) {
                if (!lastWasSpace) {
                    out.append(' ');
                    lastWasSpace = true;
                }
                continue;
            }
            if (inPre && c == '\r') {
                continue;
            }
            out.append(c);
            lastWasSpace = c == '\n';
        }
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int k = 0; k < n; k++) {
            char c = s.charAt(k);
            if (c != '&') {
                sb.append(c);
                continue;
            }
            int semi = s.indexOf(';', k + 1);
            if (semi < 0 || semi - k > 10) {
                sb.append(c);
                continue;
            }
            String ent = s.substring(k + 1, semi);
            Character ch = null;
            try {
                if (ent.startsWith("#x") || ent.startsWith("#X")) {
                    int cp = Integer.parseInt(ent.substring(2), 16);
                    ch = cp <= 0xFFFF ? (char) cp : '\uFFFD';
                } else if (ent.startsWith("#")) {
                    int cp = Integer.parseInt(ent.substring(1));
                    ch = cp <= 0xFFFF ? (char) cp : '\uFFFD';
                } else {
                    ch = ENTITIES.get(ent.toLowerCase(Locale.US));
                }
            } catch (NumberFormatException e) {
                ch = null;
            }
            if (ch == null) {
                sb.append(c);
                continue;
            }
            sb.append(ch.charValue());
            k = semi;
        }
        return sb.toString();
    }
}
