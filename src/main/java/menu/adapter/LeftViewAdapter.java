/*
 * A BaseAdapter for a slide-out left menu that builds one row per position from parallel lists of
 * texts, type keys, nesting levels, submenu flags, open flags and image paths. getView reads the
 * type key at each position and picks one of four builders: catalogue rows, title rows, a fixed
 * home row, or a normal row whose icon is chosen from the type. Rows whose type is "title" are
 * reported as disabled, so they cannot be selected. All lists are read by the same index, so every
 * list must be at least as long as the texts list, which sets the row count.
 */
package menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.weblink.Utils.SharedData;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

import java.util.ArrayList;

import melnorio.urlimageviewhelper.UrlImageViewHelper;

public class LeftViewAdapter extends BaseAdapter {

	/**
	 * Row labels; its size is the adapter's count.
	 */
	private ArrayList<String> testi;
	/**
	 * Type key per row; it selects both the row layout and, for normal rows, the icon.
	 */
	private ArrayList<String> tipi;
	/**
	 * Nesting depth per catalogue row, used for background colour and left indent.
	 */
	private ArrayList<Integer> livelli;
	/**
	 * True when a catalogue row has children and should show an arrow.
	 */
	private ArrayList<Boolean> seMenu;
	/**
	 * For rows with children, whether they are expanded, choosing the up or down arrow.
	 */
	private ArrayList<Boolean> seAperto;
	/**
	 * Image paths relative to SharedData.httpHome; null or empty hides the image.
	 */
	private ArrayList<String> urlImmagini;
	private Context ctx;
	private LayoutInflater inflater;
	/**
	 * Caller-supplied tag, returned unchanged by getAdapterId.
	 */
	private String adapterId;

	public LeftViewAdapter(Context context, ArrayList<String> testi, ArrayList<String> tipi, ArrayList<Integer> livelli, ArrayList<Boolean> seMenu, ArrayList<Boolean> seAperto, ArrayList<String> urlImmagini, String adapterId) 
	{
		super();
		this.adapterId = adapterId;
		// With a null context every field except adapterId stays null.
		if (context != null)
		{
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			this.ctx = context;
			this.testi = testi;
			this.tipi = tipi;
			this.livelli = livelli;
			this.seMenu = seMenu;
			this.seAperto = seAperto;
			this.urlImmagini = urlImmagini;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return !tipi.get(position).equals("title");
	}

	@Override
	public int getCount() {
		return testi.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call inflates a new row; types not matched here,
		// including "home", fall through to the normal-row builder.
		return tipi.get(position).equals("catalogo") ? creaViewCatalogo(position):
			(tipi.get(position).equals("title") ? creaViewTitolo(position):
				(tipi.get(position).equals("home_new") ? creaViewHome(position): creaViewCellaNormale(position)));
	}

	private View creaViewCatalogo(int position)
	{
		View v = inflater.inflate(R.layout.cella_slide_menu_left_catalogo, null);
		RelativeLayout layoutCatalogo = (RelativeLayout) v.findViewById(R.id.layoutCellaSlideMenuLeftCatalogo);
		TextView txtCatalogo = (TextView) v.findViewById(R.id.textViewCellaSlideMenuLeftCatalogo);
		ImageView imgCatalogo = (ImageView) v.findViewById(R.id.imageViewCellaSlideMenuLeftCatalogo);
		ImageView imgFreccia = (ImageView) v.findViewById(R.id.imageViewTriangoloCellaSlideMenuLeftCatalogo);
		
		// Background colour comes from the theme for this depth, so nested levels can differ in
		// shade.
		layoutCatalogo.setBackgroundColor(DynamicsThemes.colorForCell(livelli.get(position)));
		txtCatalogo.setText(testi.get(position));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtCatalogo.getLayoutParams();
		// Left margin grows 15 px per level: level 0 gives 15, level 2 gives 45; the right margin
		// stays 15.
		params.setMargins((livelli.get(position)+1)*15, 0, 15, 0);
		txtCatalogo.setLayoutParams(params);
		
		if (urlImmagini.get(position) != null && !urlImmagini.get(position).equals(""))
		{
			UrlImageViewHelper.setUrlDrawable (imgCatalogo, SharedData.httpHome + urlImmagini.get(position));
		}
		else
		{
			// GONE removes the image from the layout, so it takes no space.
			imgCatalogo.setVisibility(View.GONE);
		}

		if (seMenu.get(position))
		{
			if (seAperto.get(position))
			{
				imgFreccia.setImageResource(R.drawable.drop_up);

			}
			else
			{
				imgFreccia.setImageResource(R.drawable.drop_down);
			}
		}
		else
		{
			// INVISIBLE keeps the arrow's space in the layout, unlike the GONE used for the image.
			imgFreccia.setVisibility(View.INVISIBLE);
		}

		return v;
	}

	private View creaViewTitolo(int position)
	{
		View v = inflater.inflate(R.layout.cella_slide_menu_left_title, null);
		TextView txtTitolo = (TextView) v.findViewById(R.id.textViewCellaTitle);
		txtTitolo.setText(testi.get(position));
		txtTitolo.setTextColor(DynamicsThemes.colorForView(DynamicsThemes.View.Main));
		return v;
	}

	private View creaViewHome(int position)
	{
		// The home row is fully defined by its layout and shows no per-position data.
		return inflater.inflate(R.layout.cella_slide_menu_left_home, null);
	}
	
	private View creaViewCellaNormale(int position)
	{
		View v = inflater.inflate(R.layout.cella_slide_menu_left_normal, null);
		TextView txtCellaNormale = (TextView) v.findViewById(R.id.textViewCellaSlideMenuLeftNormal);
		txtCellaNormale.setText(testi.get(position));
		ImageView imgCellaNormale = (ImageView) v.findViewById(R.id.imageViewCellaSlideMenuLeftNormal);
		// A type with no match below keeps whatever image the layout defines by default.
		if (tipi.get(position).equals("scegli_cataloghi"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_catalogue);
		}
		else if (tipi.get(position).equals("scarica_tutti"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_download);
		}
		else if (tipi.get(position).equals("contatti"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_contacts);
		}
		else if (tipi.get(position).equals("mappa_clienti"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_map_customers);
		}
		else if (tipi.get(position).equals("mappa_rivenditori"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_map_resellers);
		}
		else if (tipi.get(position).equals("news"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_news);
		}
		else if (tipi.get(position).equals("registrazione_abc"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_register);
		}
		else if (tipi.get(position).equals("pagina_web"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_register);
		}
		else if (tipi.get(position).equals("evidenza_abc"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_news);
		}
		else if (tipi.get(position).equals("facebook"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_facebook);
		}
		else if (tipi.get(position).equals("twitter"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_twitter);
		}
		else if (tipi.get(position).equals("youtube"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_youtube);
		}
		else if (tipi.get(position).equals("sitoweb"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_website);
		}
		else if (tipi.get(position).equals("home"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_home);
		}
		else if (tipi.get(position).equals("device_info"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_device_info);
		}
		else if (tipi.get(position).equals("sincronizza"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_synchronize);
		}
		else if (tipi.get(position).equals("login"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_logout);
		}
		else if (tipi.get(position).equals("logout"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_logout);
		}
		else if (tipi.get(position).equals("budgets"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_wallet);
		}
		else if (tipi.get(position).equals("cart"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_shop);
		}
		else if (tipi.get(position).equals("orders"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_documents);
		}
		else if (tipi.get(position).equals("statistics"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_statistics);
		}
		else if (tipi.get(position).equals("customers"))
		{
			imgCellaNormale.setImageResource(R.drawable.icon_customers);
		}
		else if (tipi.get(position).equals("backup_restore"))
		{
			imgCellaNormale.setImageResource(R.drawable.backup_restore);
		}

		return v;
	}

	public String getAdapterId() {
		return adapterId;
	}

}
