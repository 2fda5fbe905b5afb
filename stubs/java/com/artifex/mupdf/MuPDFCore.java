/*
 * Stand-in for MuPDF (com.artifex.mupdf, native PDF renderer, not served): opens a PDF file and
 * hands page sizes, page drawing and the page's link annotations to PDFBox. It draws through
 * java.awt, so it runs on the JVM host (Robolectric), not on a device.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

public class MuPDFCore {

	/** A link of a page: its area in page units (origin top left) and its URI. */
	public static class LinkInfo {
		public final RectF rect;
		public final String uri;

		public LinkInfo(RectF rect, String uri) {
			this.rect = rect;
			this.uri = uri;
		}
	}

	private PDDocument document;
	private PDFRenderer renderer;

	public MuPDFCore(String filename) throws Exception {
		document = PDDocument.load(new File(filename));
		renderer = new PDFRenderer(document);
	}

	public synchronized int countPages() {
		return document == null ? 0 : document.getNumberOfPages();
	}

	/** The page's size in page units, as it is shown (rotation applied). */
	public synchronized PointF getPageSize(int page) {
		PDPage p = document.getPage(page);
		PDRectangle box = p.getCropBox();
		if (p.getRotation() % 180 != 0)
			return new PointF(box.getHeight(), box.getWidth());
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH pixels.
	 */
	public synchronized Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		if (document == null || patchW <= 0 || patchH <= 0)
			return null;
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, patchW, patchH);
			g.translate(-patchX, -patchY);
			renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			g.dispose();
		}
		int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
		Bitmap bmp = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
		return bmp;
	}

	/** The URI links of the page, in page units with the origin at the top left. */
	public synchronized LinkInfo[] getPageLinks(int page) {
		ArrayList<LinkInfo> links = new ArrayList<LinkInfo>();
		try {
			PDPage p = document.getPage(page);
			PDRectangle box = p.getCropBox();
			for (PDAnnotation a : p.getAnnotations()) {
				if (!(a instanceof PDAnnotationLink))
					continue;
				PDAction action = ((PDAnnotationLink) a).getAction();
				if (!(action instanceof PDActionURI))
					continue;
				PDRectangle r = a.getRectangle();
				links.add(new LinkInfo(new RectF(r.getLowerLeftX() - box.getLowerLeftX(),
						box.getUpperRightY() - r.getUpperRightY(),
						r.getUpperRightX() - box.getLowerLeftX(),
						box.getUpperRightY() - r.getLowerLeftY()),
						((PDActionURI) action).getURI()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return links.toArray(new LinkInfo[links.size()]);
	}

	public synchronized void onDestroy() {
		try {
			if (document != null)
				document.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		document = null;
		renderer = null;
	}
}
