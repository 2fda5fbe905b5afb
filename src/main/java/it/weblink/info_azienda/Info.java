/*
 * Copies contact and location data from SharedData.catalogRoot into fields when an instance is
 * built, then hands it out through getters: coordinates parsed to Double, address, the raw email
 * string and its comma-split list, site and social links, and a logo URL that setLogo loads into
 * an ImageView. Later changes to the catalog are not seen by an existing instance.
 */
package it.weblink.info_azienda;

import android.widget.ImageView;

import it.weblink.Utils.Procedure;
import it.weblink.Utils.SharedData;

import melnorio.urlimageviewhelper.UrlImageViewHelper;

public class Info {

    /**
     * Field initializers run during construction, so SharedData.catalogRoot must already be set
     * before new Info() is called.
     */
    private String Latitude = SharedData.catalogRoot.Latitude;
    private String Longitude = SharedData.catalogRoot.Longitude;


    private String Address = SharedData.catalogRoot.Address;
    private String Email = SharedData.catalogRoot.Email;
    /**
     * Limit 0 drops trailing empty entries and nothing is trimmed: "a,b," gives two entries, and
     * "a, b" keeps " b" with its leading space.
     */
    private String[] Emails = SharedData.catalogRoot.Email.split(",",0);
    private String Logo = SharedData.httpHome + SharedData.catalogRoot.Logo;
    private String WebSiteContatti = SharedData.catalogRoot.WebSiteContatti;
    private String WebSite = SharedData.catalogRoot.WebSite;
    private final String Facebook = SharedData.catalogRoot.Facebook;
    private final String Twitter = SharedData.catalogRoot.Twitter;
    private final String Linkedin = SharedData.catalogRoot.Linkedin;
    private final String Newsletter = SharedData.catalogRoot.Newsletter;
    private final String Youtube = SharedData.catalogRoot.Youtube;
    
	/**
	 * Any exception thrown while parsing is swallowed and null is returned, so callers must handle
	 * an unreadable coordinate.
	 */
	public Double getLatitude() { Double d = null; try { d = Procedure.doubleValueOf(Latitude); } catch (Exception e) { } return d; }
	public Double getLongitude() { Double d = null; try { d = Procedure.doubleValueOf(Longitude); } catch (Exception e) { } return d; }
	public String getAddress() { return Address; }
	public String getEmail() { return Email; }
	public String[] getEmails() { return Emails; }
	public void setLogo(ImageView imageView) {UrlImageViewHelper.setUrlDrawable(imageView, Logo);}
	public String getWebSiteContatti() { return WebSiteContatti; }
	public String getWebSite() { return WebSite; }
    public String getTitle() { return null; }
    public String getSnippet() { return "WebLink"; }
    public String getFacebook(){return Facebook;}
    public String getTwitter(){return Twitter;}
    public String getYoutube(){return Youtube;}
    public String getLinkedin(){return Linkedin;}
    public String getNewsletter(){return Newsletter;}

}
