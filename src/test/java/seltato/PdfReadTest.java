/*
 * Builds small PDFs in memory and reads them back through PdfObjectStore and the object parser,
 * checking pages, objects, the PDF/A check and PDF detection. pdf() writes each object at a
 * recorded offset and ends with a classic cross-reference table and trailer. The first reading
 * test is repeated on a qpdf rewrite that uses object streams, through the same assertFirstPage.
 * Strings are converted with ISO-8859-1 in both directions, so each char is one byte and string
 * offsets equal byte offsets.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading PDF objects and pages, the PDF/A check and PDF detection, on PDFs written here. */
class PdfReadTest {
    @TempDir
    Path dir;

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String s(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String stream(String dict, byte[] data) {
        return dict + "stream\n" + s(data) + "\nendstream";
    }

    /**
     * One deflate call into a 1000-byte buffer is enough for the short texts compressed here; the
     * result is trimmed to the bytes produced.
     */
    static byte[] deflate(String text) {
        Deflater d = new Deflater();
        d.setInput(b(text));
        d.finish();
        byte[] buf = new byte[1000];
        int n = d.deflate(buf);
        return java.util.Arrays.copyOf(buf, n);
    }

    /** A PDF whose object i+1 is objects[i], with a cross-reference table and /Root 1 0 R. */
    static byte[] pdf(String... objects) {
        // The second line holds four chars above 127, which ISO-8859-1 writes as four single
        // bytes.
        StringBuilder o = new StringBuilder("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n");
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before "n 0 obj" is appended, so it points at the object header
            // that the table entry must name.
            offsets.add(o.length());
            o.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = o.length();
        o.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets)
            o.append(String.format("%010d 00000 n \n", off));
        o.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R/ID[<0102><0102>]>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b(o.toString());
    }

    static final byte[] CONTENT = deflate("BT /F1 12 Tf (Hi) Tj ET");

    /**
     * Pages object 2 carries Rotate, MediaBox and Resources, which page 3 inherits. Page 4
     * overrides Rotate and MediaBox and has an indirect CropBox (object 10). Stream 5 takes its
     * Length from object 9. Page 3's Annots mixes a reference and an inline dictionary.
     */
    static final byte[] TWO_PAGES = pdf("<</Type/Catalog/Pages 2 0 R>>",
        "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/Rotate 90/MediaBox[0 0 612.5 792]/Resources<</Font<</F1 8 0 R>>>>>>",
        "<</Type/Page/Parent 2 0 R/Contents[5 0 R 6 0 R]/Annots[7 0 R<</Type/Annot/Subtype/Text/Rect[5 5 9 9]/F 4>>]>>",
        "<</Type/Page/Parent 2 0 R/Rotate 0/MediaBox[0 0 200 100]/CropBox 10 0 R/Contents 6 0 R>>",
        stream("<</Length 9 0 R/Filter/FlateDecode>>", CONTENT),
        stream("<</Length 5>>", b("0 0 m")),
        "<</Type/Annot/Subtype/Link/Rect[1 2 3 4]/F 4>>",
        "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
        "" + CONTENT.length,
        "[10 10 110 60]");

    static ArrayList<String> subtypes(PdfPage page) {
        ArrayList<String> list = new ArrayList<String>();
        for (Iterator<PdfDictionary> it = page.getAnnotations(); it.hasNext(); )
            list.add(((PdfName) it.next().get("Subtype")).getValue());
        return list;
    }

    static void assertFirstPage(PdfObjectStore store) throws Exception {
        PdfPage p1 = store.getPage(0);
        // Width 612.5 comes back as 613 in the Rectangle. With the inherited rotation of 90, the
        // rotated width and height swap to 792 and 613.
        assertEquals(new Rectangle(0, 0, 613, 792), p1.getMediaBox());
        assertEquals(90, p1.getRotation());
        assertEquals(792, p1.getRotatedWidth());
        assertEquals(613, p1.getRotatedHeight());
        // Page 3's two streams come back joined, each preceded by a space, with the first one
        // inflated.
        assertEquals(" BT /F1 12 Tf (Hi) Tj ET 0 0 m", s(p1.getContentBytes()));
        // Annotations come in array order: the referenced Link first, then the inline Text.
        assertEquals(java.util.List.of("Link", "Text"), subtypes(p1));
        assertTrue(((PdfDictionary) p1.getResources().resolve("Font")).containsKey("F1"));
    }

    @Test
    void readsPagesWithInheritedBoxRotationResourcesContentAndAnnotations() throws Exception {
        PdfObjectStore store = new PdfObjectStore(TWO_PAGES);
        assertFirstPage(store);
        PdfPage p2 = store.getPage(1);
        assertEquals(0, p2.getRotation());
        // The crop array [10 10 110 60] becomes x 10, y 10, width 100 and height 50. The rotated
        // width follows the crop box (100), not the media box (200).
        assertEquals(new Rectangle(10, 10, 100, 50), p2.getCropBox());
        assertEquals(100, p2.getRotatedWidth());
        assertEquals("0 0 m", s(p2.getContentBytes()));
        assertFalse(p2.hasAnnotations());
        // With only two pages, index 2 yields null rather than an exception.
        assertNull(store.getPage(2));
    }

    @Test
    void readsCrossReferenceStreamsAndObjectStreamsWrittenByQpdf() throws Exception {
        // Skipped when qpdf is not installed; run returns the exit code.
        assumeTrue(PdfSignTest.run(dir, "qpdf", "--version") == 0);
        Files.write(dir.resolve("in.pdf"), TWO_PAGES);
        assertEquals(0, PdfSignTest.run(dir, "qpdf", "--object-streams=generate", "in.pdf", "out.pdf"));
        byte[] out = Files.readAllBytes(dir.resolve("out.pdf"));
        assertTrue(s(out).contains("/ObjStm"));
        assertFirstPage(new PdfObjectStore(out));
    }

    static PdfObject parse(String src) throws ParseException {
        PdfFile f = new PdfFile(b(src), 0);
        return PdfObject.parse(f.tokenizer(), f, null, true, false, false);
    }

    @Test
    void parsesEachKindOfObjectAndWritesItBack() throws Exception {
        // 11 elements: four numbers, the reference "1 0 R" as one element, the name, two strings,
        // the dictionary, 3 and 4. "#20" in the name is a space. In the literal string, "\(" and
        // "\)" are parentheses, octal 101 is A and backslash-newline is dropped. The odd hex digit
        // 7 is padded to 70, giving "Hip".
        PdfArray a = (PdfArray) parse("[0 0 612 792 1 0 R/A#20B(x\\(y\\)\\101\\\nz)<4869 7><</K[true false null]/L -.5>>3 4]");
        assertEquals(11, a.size());
        assertArrayEquals(new float[] { 0, 0, 612, 792 }, java.util.Arrays.copyOf(((PdfArray) parse("[0 0 612 792]")).toFloatArray(), 4));
        assertEquals(new PdfIndirectReference(1), a.get(4));
        assertEquals("A B", ((PdfName) a.get(5)).getValue());
        assertEquals("x(y)Az", ((PdfTextObject) a.get(6)).getValue(null));
        assertEquals("Hip", ((PdfTextObject) a.get(7)).getValue(null));
        PdfDictionary d = (PdfDictionary) a.get(8);
        assertEquals(-0.5, ((PdfNumber) d.get("L")).doubleValue());
        assertEquals(3, ((PdfNumber) a.get(9)).intValue());
        // Only a reference is one.
        assertTrue(a.get(4) instanceof PdfObject && ((PdfObject) a.get(4)).isReference());
        assertFalse(((PdfObject) a.get(9)).isReference());
        assertFalse(((PdfObject) ((PdfArray) d.get("K")).get(2)).isReference());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.writeTo(out);
        // Writing the array and parsing the output must give an equal array.
        assertEquals(a, parse(s(out.toByteArray())));
        // A parsed reference hashes like one built with an explicit generation 0.
        assertEquals(((PdfObject) a.get(4)).hashCode(), new PdfIndirectReference(1, 0).hashCode());
    }

    @Test
    void signOrDotAloneIsNoNumber() {
        // A sign or dot with no digit yields null from PdfNumber.parse; inside an array, the lone
        // "-" makes parsing fail.
        for (String word : new String[] { "+", "-", ".", "+.", "-." })
            assertNull(PdfNumber.parse(word), word);
        assertThrows(ParseException.class, () -> parse("[1 - 2]"));
        assertThrows(ParseException.class, () -> parse("<</A 1"));
        // Without a cross-reference section the store cannot be built.
        assertThrows(ParseException.class, () -> new PdfObjectStore(b("%PDF-1.4\nno xref here")));
    }

    @Test
    void checksPdfAAsCardEventDoes() throws Exception {
        Vector findings = new Vector();
        PdfObjectStore plain = new PdfObjectStore(TWO_PAGES);
        // Declaring the content as text/plain makes the check report that type among its findings,
        // together with the missing XMP, missing output intent and unembedded font.
        plain.setContentType("text/plain");
        assertFalse(plain.checkPdfA(findings));
        String text = "";
        for (Object f : findings)
            text += ((PdfFinding) f).getText();
        for (String part : new String[] { "text/plain", "XMP", "output intent", "Helvetica is not embedded" })
            assertTrue(text.contains(part), text);

        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\"><pdfaid:part>2</pdfaid:part>"
            + "<pdfaid:conformance>B</pdfaid:conformance></rdf:Description></rdf:RDF></x:xmpmeta>";
        // A minimal file for a passing check: the catalog has Metadata and an OutputIntent with a
        // profile stream, and the XMP declares part 2, conformance B. Its single page uses no
        // fonts.
        byte[] pdfa = pdf("<</Type/Catalog/Pages 2 0 R/Metadata 4 0 R/OutputIntents[<</Type/OutputIntent/S/GTS_PDFA1/DestOutputProfile 5 0 R>>]>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 10 10]>>",
            stream("<</Type/Metadata/Subtype/XML/Length " + xmp.length() + ">>", b(xmp)), stream("<</N 3/Length 1>>", b("x")));
        PdfObjectStore store = new PdfObjectStore(pdfa);
        store.setContentType("application/pdf");
        findings.clear();
        assertTrue(store.checkPdfA(findings), findings.toString());
        assertTrue(PdfDetector.isPdf(pdfa));
        assertFalse(PdfDetector.isPdf(b("%!PS-Adobe-3.0")));
        // A PostScript header and null are both not PDF.
        assertFalse(PdfDetector.isPdf(null));
    }
}
