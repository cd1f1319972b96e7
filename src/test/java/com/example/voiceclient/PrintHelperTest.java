/*
 * Tests PrintHelper inside a real MainActivity, using ShadowPrintManager to record print jobs and
 * the PDF shadows to write and read PDFs through PDFBox. pdfOf builds input PDFs of solid-colour
 * pages. printedPages loads the single job's output and renders each page to pixels, so the tests
 * check placement by sampling single pixels. The printable area is the A4 page of 2480×3508 px
 * less the 120 px margin on each side, which leaves 2240×3268 px from (120, 120). The tests cover
 * page selection and order, scaling and alignment, the routing of file types in printFile, and
 * ID-card merging.
 */
package com.example.voiceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintDocumentInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {

    /**
     * Opaque white as packed ARGB. Android Color constants and BufferedImage.getRGB both use
     * packed ARGB ints, so they compare directly.
     */
    private static final int WHITE = 0xFFFFFFFF;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private PrintHelper printHelper;

    @Before
    public void setUp() {
        // A fully set-up activity gives PrintHelper its context. It also provides the shadow
        // activity whose started intents and toasts are checked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printHelper = new PrintHelper(activity);
        // The job list is static, so it is cleared for each test.
        ShadowPrintManager.jobs.clear();
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A PDF with one 200x300 pt page of each colour. */
    static File pdfOf(File file, java.awt.Color... colors) throws Exception {
        // Every page is 200×300 pt and filled with one colour. PrintHelper's page scaling and
        // centring are derived from these sizes.
        try (PDDocument pdf = new PDDocument()) {
            for (java.awt.Color color : colors) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.setNonStrokingColor(color);
                    content.addRect(0, 0, 200, 300);
                    content.fill();
                }
            }
            pdf.save(file);
        }
        return file;
    }

    /** The pages of the only print job, as printed (white paper). */
    static BufferedImage[] printedPages() throws Exception {
        // Exactly one job must exist. The rest reads job 0.
        assertEquals(1, ShadowPrintManager.jobs.size());
        ShadowPrintManager.Job job = ShadowPrintManager.jobs.get(0);
        // If the write failed, job.file is null and the failure text becomes the assertion
        // message.
        assertNotNull(job.failure, job.file);
        try (PDDocument pdf = Loader.loadPDF(job.file)) {
            BufferedImage[] pages = new BufferedImage[pdf.getNumberOfPages()];
            for (int i = 0; i < pages.length; i++) {
                // Each output page must be 2480×3508 pt, which is A4 at 300 DPI. ShadowPdfDocument
                // writes one point per canvas pixel.
                assertEquals(2480, pdf.getPage(i).getMediaBox().getWidth(), 0);
                assertEquals(3508, pdf.getPage(i).getMediaBox().getHeight(), 0);
                // renderImage(i) renders at 72 DPI, one pixel per point, so the asserted
                // coordinates are page pixels.
                pages[i] = new PDFRenderer(pdf).renderImage(i);
            }
            return pages;
        }
    }

    @Test
    public void printImagesGivesOnePagePerSelectedImageInArrayOrder() throws Exception {
        // With {3, 1, 9}, images 3 and 1 are taken in array order, so the blue page comes first
        // and the red one second. Index 9 is past the list and yields no page.
        printHelper.printImages(List.of(solid(100, 100, Color.RED), solid(100, 100, Color.GREEN),
                solid(100, 100, Color.BLUE)), "图片", new int[]{3, 1, 9}, 1.0f, 120, 1, 1);
        BufferedImage[] pages = printedPages();
        assertEquals(2, pages.length);
        // (1240, 1754) is the centre of both the page and the printable area.
        assertEquals(Color.BLUE, pages[0].getRGB(1240, 1754));
        assertEquals(Color.RED, pages[1].getRGB(1240, 1754));
        // At scale 1.0 a 100 px image is not enlarged. Centred at 1240, it spans x 1190–1289, so x
        // 1189 is bare paper.
        assertEquals(WHITE, pages[0].getRGB(1189, 1754));
    }

    @Test
    public void printImagesShrinksToFitInsideTheMarginAndAlignsToItsEdges() throws Exception {
        // 3000x1000 shrinks to 2240x746 and sits at the top left margin corner (120, 120).
        printHelper.printImages(List.of(solid(3000, 1000, Color.RED)), "大图", null, 1.0f, 120, 0, 0);
        BufferedImage page = printedPages()[0];
        assertEquals(Color.RED, page.getRGB(120, 120));
        // 3000×1000 scaled by 2240/3000 becomes 746.67 px high, truncated to 746. It therefore
        // covers x 120–2359 and y 120–865, and the next pixels out are white.
        assertEquals(Color.RED, page.getRGB(2359, 865));
        assertEquals(WHITE, page.getRGB(119, 120));
        assertEquals(WHITE, page.getRGB(120, 119));
        assertEquals(WHITE, page.getRGB(2360, 865));
        assertEquals(WHITE, page.getRGB(2359, 866));

        ShadowPrintManager.jobs.clear();
        // Alignment 2,2 puts the image at the bottom right corner of the margin.
        printHelper.printImages(List.of(solid(100, 100, Color.GREEN)), "小图", null, 1.0f, 120, 2, 2);
        page = printedPages()[0];
        // 3508 − 120 = 3388 and 2480 − 120 = 2360, so the 100 px square covers x 2260–2359 and y
        // 3288–3387.
        assertEquals(Color.GREEN, page.getRGB(2260, 3288));
        assertEquals(Color.GREEN, page.getRGB(2359, 3387));
        assertEquals(WHITE, page.getRGB(2360, 3387));
        assertEquals(WHITE, page.getRGB(2359, 3388));
    }

    @Test
    public void printImagesOfAnEmptyListStartsNoJob() {
        // An empty list must not start a job at all, not even an empty one.
        printHelper.printImages(List.of(), "空", null, 1.0f, 120, 1, 1);
        assertTrue(ShadowPrintManager.jobs.isEmpty());
    }

    @Test
    public void printPdfRendersSelectedPagesInSourceOrder() throws Exception {
        File pdf = pdfOf(folder.newFile("three.pdf"), java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE);
        // The selection {3, 1} is printed in source page order, giving page 1 (red) and then page
        // 3 (blue), unlike printImages, which uses array order.
        printHelper.printPdf(Uri.fromFile(pdf), "PDF", new int[]{3, 1}, 1.0f, 120, 1, 1);
        BufferedImage[] pages = printedPages();
        assertEquals(2, pages.length);
        // The job's document info gives no page count.
        assertEquals(PrintDocumentInfo.PAGE_COUNT_UNKNOWN, ShadowPrintManager.jobs.get(0).info.getPageCount());
        // A 200x300 pt page is rendered at 300 DPI as 833x1250 and centred in the printable area
        // at (823, 1129).
        assertEquals(Color.RED, pages[0].getRGB(1240, 1754));
        assertEquals(Color.BLUE, pages[1].getRGB(1240, 1754));
        // 200 pt × 300/72 gives 833.3, truncated to 833. Centring gives 120 + (2240 − 833)/2 =
        // 823.5, truncated to 823. Vertically, 120 + (3268 − 1250)/2 = 1129.
        assertEquals(Color.BLUE, pages[1].getRGB(823, 1129));
        assertEquals(WHITE, pages[1].getRGB(822, 1754));
        assertEquals(WHITE, pages[1].getRGB(1240, 1128));
    }

    @Test
    public void printPdfOfAMissingFileFailsTheWrite() {
        // The job is still started. The failure only shows once the document is written.
        printHelper.printPdf(Uri.fromFile(new File(folder.getRoot(), "missing.pdf")), "PDF", null, 1.0f, 120, 1, 1);
        ShadowPrintManager.Job job = ShadowPrintManager.jobs.get(0);
        // A failed write leaves no output file but records the failure.
        assertNull(job.file);
        assertNotNull(job.failure);
    }

    @Test
    public void printFilePrintsAPdfFoundByItsExtension() throws Exception {
        File pdf = pdfOf(folder.newFile("doc.pdf"), java.awt.Color.RED);
        // The second argument decides the type by its extension. The third becomes the job name.
        printHelper.printFile(Uri.fromFile(pdf), "doc.pdf", "文档");
        assertEquals("文档", ShadowPrintManager.jobs.get(0).name);
        assertEquals(1, printedPages().length);
    }

    @Test
    public void printFileHandsOfficeDocumentsToAnAppThatPrints() {
        Uri uri = Uri.fromFile(new File(folder.getRoot(), "report.docx"));
        printHelper.printFile(uri, "report.docx", "报告");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        // Even a .docx file is offered under the application/msword type.
        assertEquals("application/msword", view.getType());
        assertTrue(view.getBooleanExtra("android.print.extra.PRINT", false));
        // The read grant lets the chosen app open the URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With activity checking on, no app resolves the intent, so printFile falls back to a
        // toast instead of starting the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        printHelper.printFile(uri, "report.docx", "报告");
        assertEquals("无法打印此文档，请安装 WPS 或 Office 应用后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printFileExplainsWhatItCannotPrint() {
        // The upper-case .PNG extension is still recognized as an image, which is sent to the
        // image printing path.
        printHelper.printFile(Uri.fromFile(new File(folder.getRoot(), "photo.PNG")), "photo.PNG", "图");
        assertEquals("请使用图片打印方式", ShadowToast.getTextOfLatestToast());
        // A name without an extension leads to the "unrecognized type" message.
        printHelper.printFile(Uri.fromFile(new File(folder.getRoot(), "README")), "README", "无");
        assertEquals("无法识别文件类型", ShadowToast.getTextOfLatestToast());

        ShadowContentResolver.registerProviderInternal("notes", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return "text/plain";
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // For this content URI the provider reports text/plain. That type wins over the .pdf in
        // the name, and no job starts.
        printHelper.printFile(Uri.parse("content://notes/1"), "note.pdf", "笔记");
        assertEquals("不支持此文件类型", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPrintManager.jobs.isEmpty());
    }

    @Test
    public void mergeIdCardImagesCropsScalesAndCentresBothSides() {
        // Each input photo is 1080×711 px: a 1000×631 card inside a 40 px white border.
        Bitmap merged = printHelper.mergeIdCardImages(onWhiteBorder(Color.RED), onWhiteBorder(Color.BLUE));
        assertEquals(2480, merged.getWidth());
        assertEquals(3508, merged.getHeight());
        // Each side is 1736x1095: the front at (372, 609), the back 100 px below it at (372, 1804).
        assertEquals(Color.RED, merged.getPixel(372, 609));
        assertEquals(Color.RED, merged.getPixel(2107, 1703));
        assertEquals(Color.BLUE, merged.getPixel(372, 1804));
        assertEquals(Color.BLUE, merged.getPixel(2107, 2898));
        // Pixels just outside each side, and in the 100 px gap, are transparent rather than white.
        // This shows the white border was cropped off and the canvas is not filled.
        for (int[] outside : new int[][]{{371, 609}, {2108, 609}, {372, 608}, {372, 1704}, {372, 1803}, {372, 2899}}) {
            assertEquals(Color.TRANSPARENT, merged.getPixel(outside[0], outside[1]));
        }
    }

    /** A 1000x631 card of one colour on a 40 px white border. */
    private static Bitmap onWhiteBorder(int color) {
        Bitmap photo = solid(1080, 711, Color.WHITE);
        new Canvas(photo).drawBitmap(solid(1000, 631, color), 40, 40, null);
        return photo;
    }
}
