/*
 * Builds the rows of an index list for PDF catalogs, folders and bookmarks, held in parallel lists
 * that share one position index. Each getView call inflates a new row, then picks its icon,
 * indent, height and expand arrow from that row's level, mode and menu flags. PDF rows also get
 * download and delete buttons that work on the files under the row's upload folder, and a share
 * button that sends a link by email. A selected index set from outside decides which row animates
 * its arrow or gets the highlight, and it only takes effect when the rows are rebuilt.
 */
package it.weblink.indice;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.weblink.Utils.CatalogDownloader;
import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import melnorio.urlimageviewhelper.UrlImageViewHelper;

public class PDFListAdapter extends BaseAdapter {

    private final String pdfID = "PDF";
    private final String bookmarkID = "BOOKMARK";
    private final String folderID = "FOLDER";
	private final String selectionColor = "#FFC6D1D8";
    /**
     * Starts at a value far past any normal row count, so no row matches as selected until
     * setCellIndexSelected is called.
     */
    private int cellIndexSelected = 999999;
	ImageView imgFreccia;
	private LayoutInflater inflater;
	/**
	 * These lists are read by the same position in every row, so each must hold at least
	 * getCount() entries, and getCount() follows testi alone.
	 */
	private ArrayList<String> testi;
	private ArrayList<String> tipi;
	private ArrayList<Integer> livelli;
	private Context ctx;
	private ArrayList<Boolean> seMenu;
	private ArrayList<Boolean> seAperto;
	private ArrayList<String> urlImmagini;
	private ArrayList<String> modeType;
    private ArrayList<String> cFolder;
    private ArrayList<String> cPrefix;
    private ArrayList<Integer> cFolderLast;
    private ArrayList<String> uri;
	private int cellHeight, cellHeightTopLevel, cellHeightBookmark, cellIndent;

	/**
	 * With a null context nothing is stored, so testi stays null and getCount() returns 0, which
	 * keeps the list empty instead of reaching getView.
	 */
	public PDFListAdapter(Context context, ArrayList<String> testi, ArrayList<String> tipi, ArrayList<Integer> livelli, ArrayList<Boolean> seMenu, ArrayList<Boolean> seAperto, ArrayList<String> urlImmagini, ArrayList<String> modeType, ArrayList<String> cFolder, ArrayList<String> cPrefix, ArrayList<Integer> cFolderLast, ArrayList<String> uri) {
		if (context != null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.ctx = context;
			this.testi = testi;
			this.tipi = tipi;
			this.livelli = livelli;
			this.seMenu = seMenu;
			this.seAperto = seAperto;
			this.urlImmagini = urlImmagini;
			this.modeType = modeType;
            this.cFolder = cFolder;
            this.cPrefix = cPrefix;
            this.cFolderLast = cFolderLast;
            this.uri = uri;


			// Row heights are turned from dp to pixels once here, so getViewSub only assigns
			// stored pixel values.
			this.cellHeight = Procedure.DPtoPX(context, 86);
			this.cellHeightTopLevel = Procedure.DPtoPX(context, 110);
			this.cellHeightBookmark = Procedure.DPtoPX(context, 60);

            // The indent per level is 45dp on tablets and 15dp otherwise; getViewSub multiplies it
            // by the row's level.
            cellIndent = ctx.getResources().getBoolean(R.bool.isTablet) ?
                    Procedure.DPtoPX(context, 45) : Procedure.DPtoPX(context, 15);

		}
	}

	public int getCount() {
		if(testi == null) return 0;
		return testi.size();
	}

	/**
	 * The adapter exposes no item objects or ids; callers must read data by position from the
	 * lists they passed in.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * convertView is ignored, so every call inflates a fresh row and none of the per-row settings
	 * below carry over from a reused view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewSub(position, parent);
	}

    private View getViewSub(final int position, ViewGroup parent) {
        View cella;

        cella = inflater.inflate(R.layout.cella_catalogo_sub, parent, false);
			
		ImageView imgCatalogo = (ImageView)cella.findViewById(R.id.icona);
		TextView txtCatalogo = (TextView)cella.findViewById(R.id.nome);
        imgFreccia = (ImageView)cella.findViewById(R.id.freccia);
		LinearLayout container = (LinearLayout) cella.findViewById(R.id.pdf_cell_container);

		// Gestisco se mostro i tasti
        LinearLayout pdfButtonsContainer = (LinearLayout) cella.findViewById(R.id.pdfButtonsContainer);

        // A null mode entry makes equals throw here; the catch writes PDF into the list, so every
        // later mode check for this row reads PDF and the button bar keeps its inflated height.
        try {
            // se non e un pdf nascondo
            if (!modeType.get(position).equals(pdfID)) {
				// Rows that are not PDFs keep the button bar in the layout but with zero height,
				// which hides the download, delete and share buttons.
				ViewGroup.LayoutParams paramsPdfButtonsContainer = pdfButtonsContainer.getLayoutParams();
                paramsPdfButtonsContainer.height = 0;
			}
        } catch (NullPointerException e) {

            // mode type mancante: lo tratto come PDF
            modeType.set(position, pdfID);

            System.out.println("MODE TYPE Error: " + testi.get(position));
        }

		// A non-empty image path is appended to the httpHome string and loaded from the network;
		// PDF and folder rows first get a 65dp icon height.
		if(urlImmagini.get(position) != null && !urlImmagini.get(position).equals("")) {
            if (modeType.get(position).equals(pdfID) || modeType.get(position).equals(folderID)) {
				ViewGroup.LayoutParams paramsImgCatalogo = imgCatalogo.getLayoutParams();
				paramsImgCatalogo.height = Procedure.DPtoPX(ctx, 65);
			}

			UrlImageViewHelper.setUrlDrawable(imgCatalogo, ctx.getString(R.string.httpHome) + urlImmagini.get(position));
        }
        else {

            // bookmark has his own icon
            if (modeType.get(position).equals(bookmarkID)) {
                // Without an image, the icon comes from mode and level: bookmarks use one icon,
                // PDFs and folders use a top-level or sub-level icon, and folders whose menu flag
                // is false use a warning icon.
                imgCatalogo.setImageResource(R.drawable.index_capitolo);
            } else if (modeType.get(position).equals(pdfID)) {
                // LIVELLO PDF
                if (livelli.get(position) == 0) imgCatalogo.setImageResource(R.drawable.index_catalogo);
                else imgCatalogo.setImageResource(R.drawable.index_catalogo_sub);
            } else if (modeType.get(position).equals(folderID)) {
                // LIVELLO MENU
                if (seMenu.get(position)) {
                    if (livelli.get(position) == 0) imgCatalogo.setImageResource(R.drawable.index_folder);
                    else imgCatalogo.setImageResource(R.drawable.index_folder_sub);
                }
                else {
                    if(livelli.get(position) == 0) imgCatalogo.setImageResource(R.drawable.index_warning);
                    else imgCatalogo.setImageResource(R.drawable.index_warning_sub);
                }
			}
		}

		txtCatalogo.setText(testi.get(position));
		
		// Impostazione ICONA
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgCatalogo.getLayoutParams();

		// For example, a level-2 row on a tablet is indented by 2 × 45dp, turned to pixels, so
		// deeper rows move further right.
		int indent = livelli.get(position) * cellIndent;
		params.setMargins(indent, 0, 0, 0);
		imgCatalogo.setLayoutParams(params);

		// Impostazione TESTO
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) txtCatalogo.getLayoutParams();
		params1.setMargins(Procedure.DPtoPX(ctx, 10), 0, 0, 0);
		txtCatalogo.setLayoutParams(params1);
		
		// animazione FRECCIA
		if(seMenu.get(position)){
			// Open menus end showing the up arrow and closed ones the down arrow; only the
			// selected row gets there by a 200ms rotation of the opposite arrow, so the change is
			// animated just for the row that was tapped.
			if(seAperto.get(position)){
				if(cellIndexSelected == position){
					// animate rotation
					imgFreccia.setImageResource(R.drawable.gray_arrow_down);
					
					// Turning the down arrow by -180 degrees leaves it pointing up, matching the
					// open state that the other rows show at once.
					ObjectAnimator anim = ObjectAnimator.ofFloat(imgFreccia, "rotation", 0.0f, -180.0f);
					anim.setDuration(200);
					anim.start();
				}
				else {
					// set rotation position
					imgFreccia.setImageResource(R.drawable.gray_arrow_up);
				}
			}
			else {
				if(cellIndexSelected == position){
					// animate rotation
					imgFreccia.setImageResource(R.drawable.gray_arrow_up);
					
					// Turning the up arrow by 180 degrees leaves it pointing down, matching the
					// closed state.
					ObjectAnimator anim = ObjectAnimator.ofFloat(imgFreccia, "rotation", 0.0f, 180.0f);
					anim.setDuration(200);
					anim.start();
				}
				else {
					// set rotation position
					imgFreccia.setImageResource(R.drawable.gray_arrow_down);
				}
			}
		}
		else {
			// Rows with no submenu hide the arrow but keep its space, and only these rows get the
			// selection background.
			imgFreccia.setVisibility(View.INVISIBLE);
			if(cellIndexSelected == position) cella.setBackgroundColor(Color.parseColor(selectionColor));
		}
		
		if (livelli.get(position) == 0)
        {
            ViewGroup.LayoutParams paramsImgCatalogo = imgCatalogo.getLayoutParams();
            // The container height read here is the one the inflated layout gives; the per-level
            // height is assigned only in the block below.
            paramsImgCatalogo.height = container.getLayoutParams().height;  // Icon to match cell height

			txtCatalogo.setTypeface(null, Typeface.BOLD);
			txtCatalogo.setTextSize(22f);
		}
		
		// Impostazioni contenitore
		ViewGroup.LayoutParams paramsContainer = container.getLayoutParams();
		// Top-level rows are tallest (110dp), bookmark rows below the top level are shortest
		// (60dp), and all others use 86dp.
		if(livelli.get(position) == 0){
			paramsContainer.height = cellHeightTopLevel;
        }
        else if (modeType.get(position).equals(bookmarkID)) {
            paramsContainer.height = cellHeightBookmark;
		} else{
			paramsContainer.height = cellHeight;
		}

		// BUTTONS

        ImageButton downloadCatalogButton = (ImageButton)cella.findViewById(R.id.downloadCatalogButton);
        ImageButton deleteCatalogButton = (ImageButton)cella.findViewById(R.id.deleteCatalogButton);

        // Download catalog handler
        final int totalPages = (cFolderLast.get(position) != null) ? cFolderLast.get(position) : 0;
        // For example, folder "cat1" with prefix "p_" gives filesDir + appName +
        // "/upload/cat1/p_", a path that ends in the file prefix rather than a directory.
        final String path = SharedData.filesDir + SharedData.appName + "/upload/" + cFolder.get(position) + "/" + cPrefix.get(position);
        final String folder = cFolder.get(position);
        downloadCatalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View view) {
                // Confirm first
                showDownloadDialog(totalPages, path);
            }
            // Confirm download, ask if we need to update only or also download the remaining
            private void showDownloadDialog(final int totPagine, final String path) {
                // The dialog cannot be closed by a touch outside it, so the user has to pick one
                // of the three buttons.
                final Dialog dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.layout_download_catalog);
                dialog.setTitle(ctx.getResources().getString(R.string.Attention));
                dialog.setCanceledOnTouchOutside(false);

                // main theme color
                int color = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
                // It's just a trick for colouring the dividerid of  the dialog
                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                if (divider != null) divider.setBackgroundColor(color);
                // It's just a trick for colouring the title of  the dialog
                int textViewId = dialog.getContext().getResources().getIdentifier("android:id/title", null, null);
                TextView tv = (TextView) dialog.findViewById(textViewId);
                if (tv != null) tv.setTextColor(color);

                TextView text = (TextView) dialog.findViewById(R.id.textDeleteCatalog);
                text.setText(ctx.getResources().getString(R.string.index_download_title) + " '" + folder + "'?");

                Button dialDownloadCatalog = (Button) dialog.findViewById(R.id.btnDownloadCatalog);
                dialDownloadCatalog.setText(ctx.getResources().getString(R.string.index_download_ok) + " (" + totPagine + ")");
                dialDownloadCatalog.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Both download choices pass the same path and page range, starting at
                        // page 1; they differ only in the final boolean.
                        new CatalogDownloader(path, 1, totPagine, ctx, false);
                        dialog.dismiss();
                        // The delete button is shown as soon as the download is started, without
                        // waiting for any file to appear.
                        deleteCatalogButton.setVisibility(View.VISIBLE);
                    }
                });

                Button dialDownloadSection = (Button) dialog.findViewById(R.id.btnDownloadSection);
                dialDownloadSection.setText(ctx.getResources().getString(R.string.index_download_update));
                dialDownloadSection.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new CatalogDownloader(path, 1, totPagine, ctx, true);
                        dialog.dismiss();
                        deleteCatalogButton.setVisibility(View.VISIBLE);
                    }
                });

                Button dialCancel = (Button) dialog.findViewById(R.id.btnDownloadCancel);
                dialCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Check mode here and show/hide buttons
        final File fileToDelete = new File(SharedData.filesDir + SharedData.appName + "/upload/" + cFolder.get(position));

        // check if we have already downloaded the cell
        if (modeType.get(position).equals(pdfID) && fileToDelete.exists()) {
            // base path
            File[] arrayFileToDelete = fileToDelete.listFiles(new PDFFilter(cPrefix.get(position)));
            // listFiles returns null when the path is not a directory, so a plain file at the
            // folder path is deleted instead.
            if (arrayFileToDelete == null) {
                fileToDelete.delete(); // delete file base
            } else if (arrayFileToDelete.length != 0) {
                deleteCatalogButton.setVisibility(View.VISIBLE);
            }
        }

        // Delete catalog handler
        deleteCatalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm first
                showDeleteDialog();
            }
            // Uses the same title and divider coloring as the download dialog, on the delete
            // layout.
            private void showDeleteDialog() {
                final Dialog dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.layout_delete_catalog);
                dialog.setTitle(ctx.getResources().getString(R.string.Attention));
                dialog.setCanceledOnTouchOutside(false);

                // main theme color
                int color = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
                // It's just a trick for colouring the dividerid of  the dialog
                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                if (divider != null) divider.setBackgroundColor(color);
                // It's just a trick for colouring the title of  the dialog
                int textViewId = dialog.getContext().getResources().getIdentifier("android:id/title", null, null);
                TextView tv = (TextView) dialog.findViewById(textViewId);
                if (tv != null) tv.setTextColor(color);

                TextView text = (TextView) dialog.findViewById(R.id.textDeleteCatalog);
                text.setText(ctx.getResources().getString(R.string.index_delete_title) + " '" + folder + "'?");

                Button dialDeleteCatalog = (Button) dialog.findViewById(R.id.deleteCatalogButtonDelete);

                dialDeleteCatalog.setText(ctx.getResources().getString(R.string.index_delete_ok));
                dialDeleteCatalog.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The existence check runs when the button is tapped, not when the row was
                        // built, so a folder removed in the meantime is left alone and the button
                        // stays visible.
                        if (fileToDelete.exists()) {
                            deleteContent(cPrefix.get(position));
                            deleteCatalogButton.setVisibility(View.GONE);
                        }
                        dialog.dismiss();
                    }

                    public void deleteContent(String CPrefix) {
                        // Only the files starting with the row's prefix are removed; the folder
                        // and any other files in it are kept.
                        File[] arrayFileToDelete = fileToDelete.listFiles(new PDFFilter(CPrefix));
                        for (File deleteFile: arrayFileToDelete) deleteFile.delete();
                    }
                });

                Button dialCancel = (Button) dialog.findViewById(R.id.deleteCatalogButtonCancel);
                dialCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });



        // shares the catalog

        if (ctx.getResources().getBoolean(R.bool.sendPDFBookmarkByEmail)) {

            ImageButton shareCatalogButton = (ImageButton)cella.findViewById(R.id.shareCatalogButton);
            ImageButton shareCatalogButtonRight = (ImageButton)cella.findViewById(R.id.shareCatalogButtonRight);

            // Folders hide both share buttons, PDFs show the left one and bookmarks the right one;
            // other modes keep the layout default.
            if (modeType.get(position).equals(folderID)){
                shareCatalogButton.setVisibility(View.GONE);
                shareCatalogButtonRight.setVisibility(View.GONE);
            }
            else if (modeType.get(position).equals(pdfID)){
                shareCatalogButton.setVisibility(View.VISIBLE);
                shareCatalogButtonRight.setVisibility(View.GONE);
            }
            else if (modeType.get(position).equals(bookmarkID)){
                shareCatalogButton.setVisibility(View.GONE);
                shareCatalogButtonRight.setVisibility(View.VISIBLE);
            }

            shareCatalogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons send the same row's uri and title; they differ only in where
                    // they sit in the row.
                    sharePDFEmail(uri.get(position), testi.get(position));
                }
            });

            shareCatalogButtonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePDFEmail(uri.get(position), testi.get(position));
                }
            });
        }
		return cella;
    }

    private void sharePDFEmail(String uri, String title){
        // The shared flag is set before the chooser opens, so other code reading SharedData sees
        // it while the app is left for the mail client.
        SharedData.disattivaRefresh = true;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The email-list MIME type together with createChooser lets the user pick which app sends
        // the message.
        sharingIntent.setType("vnd.android.cursor.dir/email");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The message body is a link built from the httpHome string, the bookmark download path
        // and the row's uri.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.httpHome) + ctx.getString(R.string.urlDownloadCatalogBookmark) + uri);
        ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getString(R.string.send_email_by)));
    }

	/**
	 * Only stores the index; the highlight or arrow animation appears when getView next runs for
	 * that position.
	 */
	public void setCellIndexSelected(int position){
		cellIndexSelected = position;
	}

	/**
	 * Picks the files of one catalog inside its upload folder by name prefix; it is used both to
	 * decide if the delete button shows and to choose which files are deleted.
	 */
	class PDFFilter implements FilenameFilter {
		private String CPrefix;
		public PDFFilter(String CPrefix) { this.CPrefix=CPrefix; }
		public boolean accept(File dir, String name) {
			return (name.startsWith(CPrefix));
		}
	}
}
