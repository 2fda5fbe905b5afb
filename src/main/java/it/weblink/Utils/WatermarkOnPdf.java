package it.weblink.Utils;

import android.content.Context;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a copy of a PDF with a watermark on every page: the image of drawableRes (a bitmap
 * drawable) in the middle, half as wide as the page and half transparent, and the text, if any,
 * across it.
 */
public class WatermarkOnPdf {

	public static String watermarkOnPdf(Context ctx, String text, int drawableRes, String src, String dest) throws IOException, DocumentException {
		InputStream in = ctx.getResources().openRawResource(drawableRes);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		in.close();

		new File(dest).getParentFile().mkdirs();
		PdfReader reader = new PdfReader(src);
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));
		PdfGState state = new PdfGState();
		state.setFillOpacity(0.5f);
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			Rectangle page = reader.getPageSizeWithRotation(i);
			Image image = Image.getInstance(bytes.toByteArray());
			image.scaleToFit(page.getWidth() / 2, page.getHeight() / 2);
			image.setAbsolutePosition(page.getLeft() + (page.getWidth() - image.getScaledWidth()) / 2,
					page.getBottom() + (page.getHeight() - image.getScaledHeight()) / 2);
			PdfContentByte over = stamper.getOverContent(i);
			over.saveState();
			over.setGState(state);
			over.addImage(image);
			if (text != null && !text.equals(""))
				ColumnText.showTextAligned(over, Element.ALIGN_CENTER, new Phrase(text),
						page.getLeft() + page.getWidth() / 2, page.getBottom() + page.getHeight() / 2, 45);
			over.restoreState();
		}
		stamper.close();
		reader.close();
		return dest;
	}
}
