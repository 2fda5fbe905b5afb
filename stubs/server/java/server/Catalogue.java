/*
 * Stand-in for the app's back end: the catalogue. Builds the page PDFs (PDFBox) from
 * resources/server/pages.txt, the tree from catalog.json, and the image and video files that
 * they name; then answers the page list, page text and text search from those files.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class Catalogue {

    private static final Pattern PAGE = Pattern.compile("(.+)/(.*?)(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("/upload/img/[\\w-]+\\.png");
    private static final Pattern MEDIA = Pattern.compile("/upload/media/[\\w.-]+");

    private final File workDir;
    private JsonObject root;
    /** Page text by path ("upload/<CFolder>/<CPrefix><N>.pdf"), in folder and page order. */
    private final Map<String, String> texts = new TreeMap<String, String>(new PageOrder());
    private String date;

    Catalogue(File workDir, String base) throws IOException {
        this.workDir = workDir;
        Map<String, Integer> lastPage = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, List<String>> page : readPages().entrySet()) {
            Matcher m = PAGE.matcher(page.getKey());
            if (!m.matches())
                throw new IOException("bad page name " + page.getKey());
            String path = "upload/" + page.getKey() + ".pdf";
            File pdf = new File(workDir, path);
            pdf.getParentFile().mkdirs();
            writePage(page.getValue(), pdf);
            texts.put(path, extractText(pdf));
            String folderPrefix = m.group(1) + "/" + m.group(2);
            int n = Integer.parseInt(m.group(3));
            lastPage.put(folderPrefix, Math.max(n, lastPage.containsKey(folderPrefix) ? lastPage.get(folderPrefix) : 0));
        }

        String tree = StandInServer.resource("catalog.json").replace("@BASE@", base);
        root = new JsonParser().parse(tree).getAsJsonObject();
        root.remove("_comment");
        addPageCounts(root, lastPage);

        for (String text : new String[] {tree, StandInServer.resource("news.txt")}) {
            Matcher img = IMAGE.matcher(text);
            while (img.find())
                writeImage(new File(workDir, img.group()));
            Matcher media = MEDIA.matcher(text);
            while (media.find())
                writeMedia(new File(workDir, media.group()));
        }
        date = StandInServer.now();
    }

    /** The date of the catalogue: the time it was built. */
    String date() {
        return date;
    }

    JsonObject root() {
        return root;
    }

    /** Every page file, as [{"path":"upload/<CFolder>/<CPrefix><N>.pdf"}]. */
    JsonArray allPages() {
        JsonArray list = new JsonArray();
        for (String path : texts.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("path", path);
            list.add(o);
        }
        return list;
    }

    /** The text of a page, or null when there is no such page. path may start with "/". */
    String text(String path) {
        return texts.get(path.startsWith("/") ? path.substring(1) : path);
    }

    /** The pages of one catalogue (folder and prefix) whose text holds every word of text. */
    JsonArray search(String folder, String prefix, String text) {
        JsonArray found = new JsonArray();
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        String start = "upload/" + folder + "/" + prefix;
        for (Map.Entry<String, String> page : texts.entrySet()) {
            if (!page.getKey().startsWith(start) || words[0].isEmpty())
                continue;
            String number = page.getKey().substring(start.length()).replace(".pdf", "");
            if (!number.matches("\\d+"))
                continue;
            String content = page.getValue().replaceAll("\\s+", " ");
            String lower = content.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words)
                all &= lower.contains(w);
            if (!all)
                continue;
            JsonObject hit = new JsonObject();
            hit.addProperty("PageN", number);
            hit.addProperty("Snippet", snippet(content, words));
            found.add(hit);
        }
        return found;
    }

    /** The node with this uri that names a folder, or null. */
    JsonObject findByUri(String uri) {
        return findByUri(root, uri);
    }

    private static JsonObject findByUri(JsonObject node, String uri) {
        if (node.has("uri") && node.has("CFolder") && node.get("uri").getAsString().equals(uri))
            return node;
        for (String key : new String[] {"Children", "LinkedContent"}) {
            if (node.has(key) && node.get(key).isJsonArray())
                for (JsonElement child : node.getAsJsonArray(key)) {
                    JsonObject hit = findByUri(child.getAsJsonObject(), uri);
                    if (hit != null)
                        return hit;
                }
        }
        return null;
    }

    // Text around the first word, the words in bold: "...tosaerba <b>elettrico</b> 1400 W..."
    private static String snippet(String content, String[] words) {
        int at = content.toLowerCase(Locale.ROOT).indexOf(words[0]);
        int from = Math.max(0, at - 40);
        int to = Math.min(content.length(), at + words[0].length() + 60);
        String part = html(content.substring(from, to));
        for (String w : words)
            part = part.replaceAll("(?i)(" + Pattern.quote(html(w)) + ")", "<b>$1</b>");
        return (from > 0 ? "..." : "") + part + (to < content.length() ? "..." : "");
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void addPageCounts(JsonObject node, Map<String, Integer> lastPage) {
        if (node.has("CFolder") && node.has("CPrefix")) {
            Integer last = lastPage.get(node.get("CFolder").getAsString() + "/" + node.get("CPrefix").getAsString());
            node.addProperty("CfolderLast", last == null ? 0 : last);
        }
        for (String key : new String[] {"Children", "LinkedContent"}) {
            if (node.has(key) && node.get(key).isJsonArray())
                for (JsonElement child : node.getAsJsonArray(key))
                    addPageCounts(child.getAsJsonObject(), lastPage);
        }
    }

    private static Map<String, List<String>> readPages() throws IOException {
        Map<String, List<String>> pages = new LinkedHashMap<String, List<String>>();
        List<String> current = null;
        for (String line : StandInServer.resource("pages.txt").split("\r?\n")) {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            if (line.startsWith("== ")) {
                current = new ArrayList<String>();
                pages.put(line.substring(3).trim(), current);
            } else if (current != null) {
                current.add(line.trim());
            }
        }
        return pages;
    }

    // One A4 page: the first line as a title, the others below it; a line "[URI] text" also gets
    // a borderless link annotation over its text.
    private static void writePage(List<String> lines, File file) throws IOException {
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            float y = page.getMediaBox().getHeight() - 80;
            for (int i = 0; i < lines.size(); i++) {
                String text = lines.get(i);
                String uri = null;
                if (text.startsWith("[") && text.indexOf(']') > 0) {
                    uri = text.substring(1, text.indexOf(']'));
                    text = text.substring(text.indexOf(']') + 1).trim();
                }
                PDFont font = i == 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
                float size = i == 0 ? 22 : 13;
                cs.beginText();
                cs.setFont(font, size);
                cs.newLineAtOffset(50, y);
                cs.showText(text);
                cs.endText();
                if (uri != null) {
                    float width = font.getStringWidth(text) / 1000 * size;
                    PDAnnotationLink link = new PDAnnotationLink();
                    link.setRectangle(new PDRectangle(48, y - 4, width + 4, size + 6));
                    PDBorderStyleDictionary border = new PDBorderStyleDictionary();
                    border.setWidth(0);
                    link.setBorderStyle(border);
                    PDActionURI action = new PDActionURI();
                    action.setURI(uri);
                    link.setAction(action);
                    page.getAnnotations().add(link);
                }
                y -= size * 2;
            }
            cs.close();
            doc.save(file);
        } finally {
            doc.close();
        }
    }

    private static String extractText(File pdf) throws IOException {
        PDDocument doc = PDDocument.load(pdf);
        try {
            return new PDFTextStripper().getText(doc).trim();
        } finally {
            doc.close();
        }
    }

    // A small solid square, its colour worked out from the name so that images tell apart.
    private static void writeImage(File file) throws IOException {
        if (file.exists())
            return;
        file.getParentFile().mkdirs();
        float hue = (file.getName().hashCode() & 0xffff) / 65536f;
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue, 0.6f, 0.85f);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", file);
    }

    // The "video" is only a small file: players are not part of this stand-in.
    private static void writeMedia(File file) throws IOException {
        if (file.exists())
            return;
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("stand-in video " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // "upload/a/p-2.pdf" before "upload/a/p-10.pdf"
    private static class PageOrder implements java.util.Comparator<String> {
        public int compare(String a, String b) {
            Matcher ma = PAGE.matcher(a.replace(".pdf", ""));
            Matcher mb = PAGE.matcher(b.replace(".pdf", ""));
            if (ma.matches() && mb.matches()) {
                int c = (ma.group(1) + "/" + ma.group(2)).compareTo(mb.group(1) + "/" + mb.group(2));
                return c != 0 ? c : Integer.valueOf(ma.group(3)).compareTo(Integer.valueOf(mb.group(3)));
            }
            return a.compareTo(b);
        }
    }
}
