/*
 * Part of the replacement for the app's book service, which can't be had: the read-only data of
 * stubserver.StubServer, loaded from its data folder (books.json: books and chapters;
 * config.json: member tiers, pay config, ads, subjects, help texts; update.xml; images; dl3/: the
 * plugin app stand-ins).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Books, chapters and settings of the data folder. */
final class Library {

    /** A book; ids are decimal numbers, as the app parses them. */
    static final class Book {
        String id;
        JsonObject src;
        final List<Chapter> chapters = new ArrayList<>();

        String s(String key) {
            JsonElement e = src.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        int n(String key) {
            JsonElement e = src.get(key);
            try {
                return e == null ? 0 : e.getAsInt();
            } catch (Exception ex) {
                return 0;
            }
        }

        String name() {
            return s("bn");
        }

        /** 1 own, 2 without copyright, 3 on the third-party platforms. */
        int cprs() {
            return n("cprs");
        }

        Chapter chapter(String vid) {
            for (Chapter c : chapters) {
                if (c.id.equals(vid)) {
                    return c;
                }
            }
            return null;
        }

        /** The chapter of 1-based order oid, or null. */
        Chapter byOrder(int oid) {
            return oid >= 1 && oid <= chapters.size() ? chapters.get(oid - 1) : null;
        }

        boolean wholeVolume(String vid) {
            return vid != null && !vid.isEmpty() && vid.equals(s("wrvd"));
        }

        int words() {
            int w = 0;
            for (Chapter c : chapters) {
                w += c.words();
            }
            return w;
        }
    }

    /** A chapter; order is 1-based. */
    static final class Chapter {
        Book book;
        String id;
        String name;
        int order;
        boolean paid;
        String text;

        int words() {
            return text.replaceAll("\\s", "").length();
        }

        int bytes() {
            return text.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    final File dir;
    final Map<String, Book> books = new LinkedHashMap<>();
    final JsonObject config;
    final String updateXml;

    Library(File dir) throws IOException {
        this.dir = dir;
        JsonObject root = parse("books.json");
        for (JsonElement e : root.getAsJsonArray("books")) {
            JsonObject o = e.getAsJsonObject();
            Book b = new Book();
            b.id = o.get("bid").getAsString();
            b.src = o;
            int order = 1;
            for (JsonElement ce : o.getAsJsonArray("chapters")) {
                JsonObject co = ce.getAsJsonObject();
                Chapter c = new Chapter();
                c.book = b;
                c.id = co.get("vid").getAsString();
                c.name = co.get("vn").getAsString();
                c.paid = co.get("isc").getAsInt() == 1;
                c.text = co.get("text").getAsString();
                c.order = order++;
                b.chapters.add(c);
            }
            books.put(b.id, b);
        }
        config = parse("config.json");
        updateXml = new String(Files.readAllBytes(new File(dir, "update.xml").toPath()), StandardCharsets.UTF_8);
    }

    private JsonObject parse(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    Book book(String id) {
        return id == null ? null : books.get(id.trim());
    }

    /** The chapter with this id in any book, or null. */
    Chapter chapter(String vid) {
        if (vid == null) {
            return null;
        }
        for (Book b : books.values()) {
            Chapter c = b.chapter(vid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** The book whose whole-book volume is vid, or null. */
    Book bookOfWholeVolume(String vid) {
        for (Book b : books.values()) {
            if (b.wholeVolume(vid)) {
                return b;
            }
        }
        return null;
    }

    Book bookByWoId(String woid) {
        for (Book b : books.values()) {
            if (!b.s("woid").isEmpty() && b.s("woid").equals(woid)) {
                return b;
            }
        }
        return null;
    }

    Book bookByHeId(String heid) {
        for (Book b : books.values()) {
            if (!b.s("heid").isEmpty() && b.s("heid").equals(heid)) {
                return b;
            }
        }
        return null;
    }

    JsonArray list(String key) {
        JsonArray a = config.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }

    String conf(String key) {
        JsonElement e = config.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    List<Book> all() {
        return Collections.unmodifiableList(new ArrayList<>(books.values()));
    }

    /** A plugin app of the data folder's dl3/ (name without folders), or null. */
    byte[] plugin(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_]+\\.apk")) {
            return null;
        }
        File f = new File(new File(dir, "dl3"), name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** An image file of the data folder (name without folders), or null. */
    byte[] image(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_]+\\.png")) {
            return null;
        }
        File f = new File(dir, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }
}
