/*
 * Picks a print path by MIME type, draws images or PDF pages onto fixed-size pages through the
 * Android print framework, and stacks two card images on one page-sized bitmap. printFile takes
 * the type from the content resolver or, failing that, from the file extension. It sends PDFs to
 * printPdf and Office types to an external app through a chooser, and for images it only shows a
 * toast. printImages and printPdf give PrintManager an adapter whose onWrite scales each bitmap by
 * the user factor, shrinks it to fit inside the margins, places it by the alignment codes and
 * writes the pages into a new PdfDocument. mergeIdCardImages crops each image with autoCrop,
 * scales both to one width and stacks them centered with a fixed gap, while the only state the
 * helper holds is the Context from its constructor.
 */
package com.example.voiceclient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.List;

/**
 * 打印辅助类 - 支持打印图片、PDF和Office文档
 */
public class PrintHelper {

    /**
     * Log tag shared by the outer class and both static adapters, which log failures from onWrite.
     */
    private static final String TAG = "PrintHelper";

    // A4纸尺寸（像素，300 DPI）
    private static final int PAGE_WIDTH = 2480;
    /**
     * These two sizes set the merged bitmap and each page that either adapter writes; the fit and
     * alignment math in onWrite subtracts the margin from these, not from the paper chosen in the
     * print dialog.
     */
    private static final int PAGE_HEIGHT = 3508;

    /**
     * Used for the content resolver, the PrintManager lookup, toasts and startActivity; printPdf
     * hands it to the PDF adapter, which opens the URI with it only when onWrite runs.
     */
    private Context context;

    public PrintHelper(Context context) {
        this.context = context;
    }

    /**
     * 打印文件（根据文件类型自动选择打印方式）
     *
     * @param fileUri 文件URI
     * @param fileName 文件名
     * @param jobName 打印任务名称
     */
    public void printFile(Uri fileUri, String fileName, String jobName) {
        // A null type from the resolver falls through to guessing by extension; a type the
        // resolver does report is used as is, even if it matches none of the branches below.
        String mimeType = context.getContentResolver().getType(fileUri);
        if (mimeType == null) {
            // 尝试根据文件扩展名推断MIME类型
            String extension = getFileExtension(fileName);
            if (extension != null) {
                // getFileExtension keeps the dot, so the cases include it, and lowercasing lets
                // ".PDF" match; .doc and .docx both map to the older Word type, and likewise for
                // the Excel and PowerPoint pairs.
                switch (extension.toLowerCase()) {
                    case ".jpg":
                    case ".jpeg":
                    case ".png":
                    case ".bmp":
                    case ".gif":
                        mimeType = "image/*";
                        break;
                    case ".pdf":
                        mimeType = "application/pdf";
                        break;
                    case ".doc":
                    case ".docx":
                        mimeType = "application/msword";
                        break;
                    case ".xls":
                    case ".xlsx":
                        mimeType = "application/vnd.ms-excel";
                        break;
                    case ".ppt":
                    case ".pptx":
                        mimeType = "application/vnd.ms-powerpoint";
                        break;
                }
            }
        }

        // Reached when neither the resolver nor the extension gives a type, e.g. a name with no
        // dot such as "scan", or "notes.txt", whose extension matches no case.
        if (mimeType == null) {
            Toast.makeText(context, "无法识别文件类型", Toast.LENGTH_SHORT).show();
            return;
        }

        // This branch only shows a toast; images are printed through printImages, which takes
        // decoded bitmaps rather than a URI.
        if (mimeType.startsWith("image/")) {
            // 图片文件 - 需要先转换为Bitmap
            Toast.makeText(context, "请使用图片打印方式", Toast.LENGTH_SHORT).show();
        } else if (mimeType.equals("application/pdf")) {
            // PDF文件 - 直接打印
            printPdf(fileUri, jobName, null, 1.0f, 120, 1, 1);  // 默认：全部页面，原始缩放，边距120，水平居中，垂直居中
        } else if (mimeType.equals("application/msword") ||
                   mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                   mimeType.equals("application/vnd.ms-excel") ||
                   mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                   mimeType.equals("application/vnd.ms-powerpoint") ||
                   mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            // Office文档 - 交给其他应用打开并打印
            printOfficeDocument(fileUri, mimeType);
        } else {
            // Reached for any other reported type, e.g. text/plain from the resolver.
            Toast.makeText(context, "不支持此文件类型", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打印图片列表（多页打印）
     *
     * @param bitmaps 图片列表
     * @param jobName 打印任务名称
     * @param selectedPages 选中的页码数组（从1开始），null表示全部
     * @param scale 缩放比例
     * @param margin 边距（像素）
     * @param hAlign 水平对齐方式 (0=左, 1=中, 2=右)
     * @param vAlign 垂直对齐方式 (0=上, 1=中, 2=下)
     */
    public void printImages(List<Bitmap> bitmaps, String jobName, int[] selectedPages, float scale, int margin, int hAlign, int vAlign) {
        // An empty list returns before PrintManager is touched, so no print dialog opens; the list
        // itself must not be null.
        if (bitmaps.isEmpty()) {
            Log.w(TAG, "No images to print");
            return;
        }

        // 使用Android打印框架
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // Where the print service is unavailable the method returns without any message to the
        // user.
        if (printManager == null) {
            return;
        }

        // The adapter keeps references to the list and the page array, and the framework calls
        // onLayout and onWrite later, so the bitmaps must stay usable and unchanged until the job
        // is written.
        PrintDocumentAdapter adapter = new ImagePrintAdapter(
            bitmaps, selectedPages, scale, margin, hAlign, vAlign);
        // Default attributes leave paper and orientation to the print dialog; the adapters ignore
        // the chosen attributes and draw on PAGE_WIDTH by PAGE_HEIGHT pages.
        printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
    }

    /**
     * 打印PDF文件
     *
     * @param pdfUri PDF文件URI
     * @param jobName 打印任务名称
     * @param selectedPages 选中的页码数组（从1开始），null表示全部
     * @param scale 缩放比例
     * @param margin 边距（像素）
     * @param hAlign 水平对齐方式 (0=左, 1=中, 2=右)
     * @param vAlign 垂直对齐方式 (0=上, 1=中, 2=下)
     */
    public void printPdf(Uri pdfUri, String jobName, int[] selectedPages, float scale, int margin, int hAlign, int vAlign) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            return;
        }

        // Unlike printImages there is no check before printing; the URI is first opened in
        // onWrite, so a bad URI shows up as onWriteFailed there rather than as an exception from
        // this call.
        PrintDocumentAdapter adapter = new PdfPrintAdapter(
            context, pdfUri, selectedPages, scale, margin, hAlign, vAlign);
        printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
    }

    /**
     * 合并身份证正反面到A4纸（自动裁剪+自动居中）
     *
     * @param frontBitmap 正面图片
     * @param backBitmap 反面图片
     * @return 合并后的Bitmap
     */
    public Bitmap mergeIdCardImages(Bitmap frontBitmap, Bitmap backBitmap) {
        // 1. 自动裁剪身份证边缘
        frontBitmap = autoCrop(frontBitmap);
        backBitmap = autoCrop(backBitmap);

        // 2. 按身份证宽高比缩放到统一宽度（不超过页宽70%、页高35%）
        float targetWidth = PAGE_WIDTH * 0.7f;
        float maxHeight = PAGE_HEIGHT * 0.35f;
        // Worked numbers: the target width is 2480 * 0.7 = 1736, and the 1.5851852 ratio gives
        // about 1095 high, under the cap of 3508 * 0.35 = 1227.8, so the width stays 1736 for this
        // page size. The ratio only sets this width; each image keeps its own proportions when
        // scaled.
        if (targetWidth / 1.5851852f > maxHeight) {
            targetWidth = maxHeight * 1.5851852f;
        }

        // Scaling can enlarge as well as shrink, e.g. a 900 by 520 crop becomes 1736 by 1003. A
        // null input stays null through both helpers and then fails at getHeight below, so both
        // bitmaps must be non-null.
        frontBitmap = scaleBitmapToFixedWidth(frontBitmap, targetWidth);
        backBitmap = scaleBitmapToFixedWidth(backBitmap, targetWidth);

        // 3. 创建画布，背景必须透明
        Bitmap combined = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        // ARGB_8888 keeps an alpha channel and CLEAR sets every pixel fully transparent, so the
        // area outside the two cards stays transparent rather than white.
        canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);  // 透明背景

        int spacing = 100;
        int totalHeight = frontBitmap.getHeight() + backBitmap.getHeight() + spacing;
        // Worked example: two 1736 by 1095 cards give 1095 + 1095 + 100 = 2290, startY = (3508 -
        // 2290) / 2 = 609, X = (2480 - 1736) / 2 = 372 for both, and the back at y = 609 + 1095 +
        // 100 = 1804. A pair taller than the page gives a negative startY and the canvas clips
        // what falls outside.
        int startY = (PAGE_HEIGHT - totalHeight) / 2;

        int frontX = (PAGE_WIDTH - frontBitmap.getWidth()) / 2;
        int backX = (PAGE_WIDTH - backBitmap.getWidth()) / 2;

        canvas.drawBitmap(frontBitmap, frontX, startY, null);
        canvas.drawBitmap(backBitmap, backX, startY + frontBitmap.getHeight() + spacing, null);

        return combined;
    }

    /**
     * 自动裁剪图片边缘（去除身份证周围的空白区域）
     *
     * @param bitmap 原始图片
     * @return 裁剪后的图片
     */
    private Bitmap autoCrop(Bitmap bitmap) {
        // Null passes through unchanged; a zero-sized bitmap is returned as is because it has no
        // (0, 0) pixel to sample.
        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width == 0 || height == 0) return bitmap;

        // 以左上角像素作为背景色
        int backgroundColor = bitmap.getPixel(0, 0);

        // 寻找上边界
        int top = 0;
        // The top-left pixel stands for the background, so an image whose corner already lies on
        // the card crops little or nothing. Each of the four scans stops at the first row or
        // column holding a pixel that differs from it by more than 20 in some channel; if none
        // does, the bounds keep their full-image defaults and the crop covers the whole image,
        // after up to four full passes of getPixel.
        for (int y = 0; y < height; y++) {
            boolean found = false;
            for (int x = 0; x < width; x++) {
                if (!isSimilar(bitmap.getPixel(x, y), backgroundColor, 20)) {
                    top = y;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }

        // 寻找下边界
        int bottom = height - 1;
        for (int y = height - 1; y >= 0; y--) {
            boolean found = false;
            for (int x = 0; x < width; x++) {
                if (!isSimilar(bitmap.getPixel(x, y), backgroundColor, 20)) {
                    bottom = y;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }

        // 寻找左边界
        int left = 0;
        // The inner loop runs down the column, so the first column with a differing pixel in any
        // row becomes the left edge.
        for (int x = 0; x < width; x++) {
            boolean found = false;
            for (int y = 0; y < height; y++) {
                if (!isSimilar(bitmap.getPixel(x, y), backgroundColor, 20)) {
                    left = x;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }

        // 寻找右边界
        int right = width - 1;
        // Bounds are inclusive, hence the +1 in the crop: a card spanning x 50..949 and y 40..559
        // in a 1000 by 600 photo gives a 900 by 520 bitmap taken from (50, 40).
        for (int x = width - 1; x >= 0; x--) {
            boolean found = false;
            for (int y = 0; y < height; y++) {
                if (!isSimilar(bitmap.getPixel(x, y), backgroundColor, 20)) {
                    right = x;
                    found = true;
                    break;
                }
            }
            if (found) break;
        }

        // 验证边界有效性
        if (left > right || top > bottom) {
            return bitmap;
        }

        // 执行裁剪
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * 判断两个颜色是否相似（容差内）
     *
     * @param color1 颜色1
     * @param color2 颜色2
     * @param tolerance 容差（0-255）
     * @return 是否相似
     */
    private boolean isSimilar(int color1, int color2, int tolerance) {
        // Only red, green and blue are compared and alpha is ignored. With tolerance 20,
        // 0xFFF0F0F0 against 0xFFFFFFFF differs by 15 per channel and counts as similar; against
        // 0xFFE0E0E0 it differs by 31 and does not.
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);

        return Math.abs(r1 - r2) <= tolerance &&
               Math.abs(g1 - g2) <= tolerance &&
               Math.abs(b1 - b2) <= tolerance;
    }

    /**
     * 打印适配框架实现类
     */
    private static class ImagePrintAdapter extends PrintDocumentAdapter {
        /**
         * Static nested, so it holds no reference to the helper; it keeps the caller's list and
         * array as given, so changes made to them before onWrite runs show up in the output.
         */
        private List<Bitmap> bitmaps;
        private int[] selectedPages;  // 选中的页码（从1开始）
        /**
         * Multiplies both sides before the fit step; exactly 1.0 skips that resize.
         */
        private float scale;
        /**
         * Applied on all four sides in page pixels; for hAlign and vAlign, 0 and 2 pick an edge
         * and any other value centers.
         */
        private int margin;
        private int hAlign;
        private int vAlign;

        ImagePrintAdapter(List<Bitmap> bitmaps, int[] selectedPages, float scale, int margin, int hAlign, int vAlign) {
            this.bitmaps = bitmaps;
            this.selectedPages = selectedPages;
            this.scale = scale;
            this.margin = margin;
            this.hAlign = hAlign;
            this.vAlign = vAlign;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, android.os.Bundle metadata) {
            // Layout attributes are ignored and the count is taken from the array length or list
            // size; passing true marks the content as changed so the framework asks for a fresh
            // write.
            int pageCount = selectedPages == null ? bitmaps.size() : selectedPages.length;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_job")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build();
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // The requested PageRange array is not consulted: each selected image is written and
            // the finished callback reports ALL_PAGES.
            PdfDocument document = null;
            try {
                document = new PdfDocument();

                int pageCountToPrint = selectedPages == null ? bitmaps.size() : selectedPages.length;
                // Output order follows selectedPages, unlike the PDF adapter, so {3, 1} prints
                // image 3 then image 1 and a repeated number prints that image twice.
                for (int i = 0; i < pageCountToPrint; i++) {
                    int imageIndex = selectedPages == null ? i : selectedPages[i] - 1;  // 转换为0基索引

                    // An entry outside 1..size is skipped without a page; the page number used
                    // below still comes from the position i in selectedPages.
                    if (imageIndex >= 0 && imageIndex < bitmaps.size()) {
                        Bitmap bitmap = bitmaps.get(imageIndex);

                        // 应用缩放
                        if (scale != 1.0f) {
                            int scaledWidth = (int) (bitmap.getWidth() * scale);
                            int scaledHeight = (int) (bitmap.getHeight() * scale);
                            // createScaledBitmap throws if truncation leaves a side at 0, e.g.
                            // scale 0.001 on a 500-pixel side, and the catch below reports that
                            // through onWriteFailed.
                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                        }

                        // 计算缩放以适应页面（考虑边距）
                        int printableWidth = PAGE_WIDTH - (margin * 2);
                        int printableHeight = PAGE_HEIGHT - (margin * 2);
                        float scaleX = (float) printableWidth / bitmap.getWidth();
                        float scaleY = (float) printableHeight / bitmap.getHeight();
                        // Worked example with margin 120: the printable area is 2240 by 3268; a
                        // 4000 by 3000 bitmap gets scaleX 0.56 and scaleY about 1.089, so fitScale
                        // 0.56 gives 2240 by 1680. A bitmap already inside the area keeps its
                        // size, so this step only shrinks.
                        float fitScale = Math.min(scaleX, scaleY);

                        // A margin of half the page width or more leaves a printable size of zero
                        // or less, so fitScale is at most 0 and the resize below throws, ending in
                        // onWriteFailed.
                        if (fitScale < 1.0f) {
                            int newWidth = (int) (bitmap.getWidth() * fitScale);
                            int newHeight = (int) (bitmap.getHeight() * fitScale);
                            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        }

                        // 计算位置（支持水平对齐和垂直对齐）
                        int x, y;

                        // 水平对齐
                        switch (hAlign) {
                            case 0:  // 左
                                x = margin;
                                break;
                            case 2:  // 右
                                x = PAGE_WIDTH - margin - bitmap.getWidth();
                                break;
                            default:  // 中
                                // Centering splits the leftover printable width: the 2240-wide
                                // example gives x = 120 + 0 = 120, while right alignment of a
                                // 1000-wide bitmap gives 2480 - 120 - 1000 = 1360.
                                x = margin + (printableWidth - bitmap.getWidth()) / 2;
                                break;
                        }

                        // 垂直对齐
                        switch (vAlign) {
                            case 0:  // 上
                                y = margin;
                                break;
                            case 2:  // 下
                                y = PAGE_HEIGHT - margin - bitmap.getHeight();
                                break;
                            default:  // 中
                                // The 1680-high example centers at y = 120 + (3268 - 1680) / 2 =
                                // 914; top alignment puts it at the margin, 120.
                                y = margin + (printableHeight - bitmap.getHeight()) / 2;
                                break;
                        }

                        // 创建PDF页面
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, i + 1).create();
                        // PdfDocument requires the previous page to be finished before a new one
                        // starts, so each page is started, drawn and finished within one
                        // iteration.
                        PdfDocument.Page page = document.startPage(pageInfo);

                        Canvas canvas = page.getCanvas();
                        canvas.drawBitmap(bitmap, x, y, null);

                        document.finishPage(page);
                    }
                }

                try (FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor())) {
                    document.writeTo(fos);
                }

                // Reported only after the whole document has been written to the destination
                // descriptor.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                Log.e(TAG, "Print write failed", e);
                // Any exception from decoding, scaling, page handling or writing lands here;
                // getMessage may be null and is passed on as is.
                callback.onWriteFailed(e.getMessage());
            } finally {
                if (document != null) {
                    // Closing in finally releases the document whether the write succeeded or
                    // failed.
                    document.close();
                }
            }
        }
    }

    /**
     * PDF打印适配器
     */
    private static class PdfPrintAdapter extends PrintDocumentAdapter {
        /**
         * The Context is kept so the URI is opened only in onWrite; each call to onWrite re-reads
         * and re-renders the source PDF.
         */
        private Context context;
        private Uri pdfUri;
        private int[] selectedPages;  // 选中的页码（从1开始）
        private float scale;
        private int margin;
        private int hAlign;
        private int vAlign;

        PdfPrintAdapter(Context context, Uri pdfUri, int[] selectedPages, float scale, int margin, int hAlign, int vAlign) {
            this.context = context;
            this.pdfUri = pdfUri;
            this.selectedPages = selectedPages;
            this.scale = scale;
            this.margin = margin;
            this.hAlign = hAlign;
            this.vAlign = vAlign;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback, android.os.Bundle metadata) {
            // Layout does no work; pages are only counted and rendered in onWrite.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("pdf_print")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)  // 实际页数由写出的文档确定
                    .build();
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            PdfRenderer renderer = null;
            PdfDocument document = null;
            try {
                // PdfRenderer needs a seekable descriptor and takes ownership of it, so closing
                // the renderer in finally also closes the file; a missing URI or a file that is
                // not a valid PDF throws here and ends in onWriteFailed.
                renderer = new PdfRenderer(context.getContentResolver().openFileDescriptor(pdfUri, "r"));
                int pageCount = renderer.getPageCount();

                document = new PdfDocument();

                // 将PDF页面渲染为Bitmap并重新组合到新文档
                int outputPageNumber = 0;
                // Output follows source page order, so the order of selectedPages and any
                // duplicates make no difference, and numbers outside 1..pageCount select nothing.
                // outputPageNumber numbers the output pages 1, 2, 3 with no gaps for skipped
                // source pages.
                for (int i = 0; i < pageCount; i++) {
                    // 检查页码是否在选中范围内
                    if (selectedPages != null) {
                        // Linear search for each source page, so the cost grows with pages times
                        // selected entries.
                        boolean isSelected = false;
                        for (int selectedPage : selectedPages) {
                            if (selectedPage == i + 1) {  // 页码从1开始
                                isSelected = true;
                                break;
                            }
                        }
                        if (!isSelected) continue;
                    }

                    // PdfRenderer reports page size in points (1/72 inch), so the bitmap gets
                    // 300/72 pixels per point, the page's 300 DPI. An A4 source page gives about
                    // 2479 by 3508, which the fit step below shrinks into the margin.
                    PdfRenderer.Page page = renderer.openPage(i);

                    // 创建Bitmap渲染页面
                    Bitmap bitmap = Bitmap.createBitmap(
                        page.getWidth() * 300 / 72,
                        page.getHeight() * 300 / 72,
                        Bitmap.Config.ARGB_8888
                    );

                    // Null clip and transform stretch the page over the whole bitmap; the new
                    // bitmap starts transparent, so any area the page leaves unpainted stays
                    // transparent in the output.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // PdfRenderer allows only one open page at a time, so the page is closed
                    // before the next openPage.
                    page.close();

                    // 应用缩放
                    if (scale != 1.0f) {
                        int scaledWidth = (int) (bitmap.getWidth() * scale);
                        int scaledHeight = (int) (bitmap.getHeight() * scale);
                        // As in the image adapter, a factor that truncates a side to 0 throws and
                        // ends in onWriteFailed.
                        bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    }

                    // 计算缩放以适应页面（考虑边距）
                    int printableWidth = PAGE_WIDTH - (margin * 2);
                    int printableHeight = PAGE_HEIGHT - (margin * 2);
                    float scaleX = (float) printableWidth / bitmap.getWidth();
                    float scaleY = (float) printableHeight / bitmap.getHeight();
                    // With the default margin of 120, an A4 source at about 2479 by 3508 gets
                    // scaleX about 0.904 and scaleY about 0.932, so it shrinks to about 2239 by
                    // 3169 and, centered, lands near x 120 and y 169.
                    float fitScale = Math.min(scaleX, scaleY);

                    if (fitScale < 1.0f) {
                        int newWidth = (int) (bitmap.getWidth() * fitScale);
                        int newHeight = (int) (bitmap.getHeight() * fitScale);
                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                    }

                    // 计算位置（支持水平对齐和垂直对齐）
                    int x, y;

                    // 水平对齐
                    switch (hAlign) {
                        case 0:  // 左
                            x = margin;
                            break;
                        case 2:  // 右
                            x = PAGE_WIDTH - margin - bitmap.getWidth();
                            break;
                        default:  // 中
                            x = margin + (printableWidth - bitmap.getWidth()) / 2;
                            break;
                    }

                    // 垂直对齐
                    switch (vAlign) {
                        case 0:  // 上
                            y = margin;
                            break;
                        case 2:  // 下
                            y = PAGE_HEIGHT - margin - bitmap.getHeight();
                            break;
                        default:  // 中
                            y = margin + (printableHeight - bitmap.getHeight()) / 2;
                            break;
                    }

                    // 创建PDF页面
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, ++outputPageNumber).create();
                    PdfDocument.Page outputPage = document.startPage(pageInfo);

                    Canvas canvas = outputPage.getCanvas();
                    canvas.drawBitmap(bitmap, x, y, null);

                    document.finishPage(outputPage);
                }

                try (FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor())) {
                    document.writeTo(fos);
                }

                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                Log.e(TAG, "PDF print failed", e);
                callback.onWriteFailed(e.getMessage());
            } finally {
                if (renderer != null) {
                    // Both are null-checked because either constructor may have thrown before the
                    // other was created; the renderer is closed first.
                    renderer.close();
                }
                if (document != null) {
                    document.close();
                }
            }
        }
    }

    /**
     * 按比例缩放 Bitmap 到指定宽度
     */
    private Bitmap scaleBitmapToFixedWidth(Bitmap bitmap, float targetWidth) {
        // Height follows the bitmap's own proportions, e.g. 900 by 520 to width 1736 gives
        // round(520 * 1736 / 900) = 1003; it enlarges as readily as it shrinks.
        if (bitmap == null) return null;
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();
        int width = Math.round(targetWidth);
        int height = Math.round(originalHeight * (targetWidth / originalWidth));
        // If either side rounds below 1 pixel, the input is returned unscaled instead of passing a
        // zero size to createScaledBitmap, which would throw.
        if (width < 1 || height < 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 缩放 Bitmap 以适应指定区域，保持宽高比（只缩小不放大）
     */
    private Bitmap scaleBitmapToFit(Bitmap bitmap, float maxWidth, float maxHeight) {
        if (bitmap == null) return null;
        float originalWidth = bitmap.getWidth();
        float originalHeight = bitmap.getHeight();
        // Takes the tighter of the two ratios, e.g. 3000 by 2000 into 1500 by 1500 gives min(0.5,
        // 0.75) = 0.5 and a 1500 by 1000 result.
        float scale = Math.min(maxWidth / originalWidth, maxHeight / originalHeight);

        // A ratio of 1 or more returns the same instance, so the caller gets its own bitmap back
        // rather than a new one.
        if (scale >= 1.0f) return bitmap;

        // max(1, ...) keeps a very thin bitmap at least one pixel wide or high, since
        // createScaledBitmap rejects a zero size.
        int width = Math.max(1, Math.round(originalWidth * scale));
        int height = Math.max(1, Math.round(originalHeight * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Uses the last dot and keeps it, so "scan.final.PDF" gives ".PDF" and "report." gives
        // ".", which matches no case in printFile.
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            return fileName.substring(lastDot);
        }
        return null;
    }

    /**
     * 打印 Office 文档（Word/Excel/PowerPoint）
     * 通过选择器交给 WPS/Office 等应用打开并打印
     */
    private void printOfficeDocument(Uri fileUri, String mimeType) {
        try {
            // 以查看方式打开文档，并附带打印请求
            Intent printIntent = new Intent(Intent.ACTION_VIEW);
            printIntent.setDataAndType(fileUri, mimeType);
            // The extra is only a flag on the view intent; whether it leads to printing depends on
            // the app that handles it.
            printIntent.putExtra("android.print.extra.PRINT", true);
            // Gives the chosen app read access to the URI, which it would otherwise lack for a
            // content URI.
            printIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(printIntent, "选择应用打开并打印");
            // Starting an activity from a Context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, which is not set here, so this path expects an Activity
            // context; otherwise the exception is caught below and the install hint is shown.
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "打印 Office 文档失败", e);
            Toast.makeText(context, "无法打印此文档，请安装 WPS 或 Office 应用后重试", Toast.LENGTH_LONG).show();
        }
    }
}
