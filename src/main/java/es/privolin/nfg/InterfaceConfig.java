/*
 * Maps a string key to one fixed bundle of UI branding: two colour strings, short and long texts
 * from string resources, a logo drawable, an animated GIF and a base URL. The Context constructor
 * first stores the context. It then asks getConfig to build a fully populated temporary instance
 * through the value constructor, and copies that instance's seven public fields into itself.
 * getConfig reads every resource through the stored context, so the context must be assigned
 * before it runs. An unrecognised key, or any exception while loading resources, makes getConfig
 * return null.
 */
package es.privolin.nfg;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Fields are public and mutable; readers take them directly after construction, and nothing here
 * recomputes them if the context or key changes later.
 */
public class InterfaceConfig {

    /**
     * Integer codes 0 to 25; getConfig switches on their decimal string form rather than on these
     * ints, so String.valueOf(RIOJA) gives "13", the key MainActivity passes.
     */
    public static final int TEST = 0;
    public static final int ANDALUCIA = 1;
    public static final int ANDORRA = 2;
    public static final int ARAGON = 3;
    public static final int BALEARES = 4;
    public static final int CANTABRIA = 5;
    public static final int CASTILLAM = 6;
    public static final int CATALUNYA = 7;
    public static final int EXTREMADURA = 8;
    public static final int GALICIA = 9;
    public static final int MADRID = 10;
    public static final int MADRIDS = 11;
    public static final int MURCIA = 12;
    public static final int RIOJA = 13;
    public static final int NOVANET = 14;
    public static final int CEUTA = 15;
    public static final int NAVARRA= 16;
    public static final int MELILLA = 17;
    public static final int CASTILLAL = 18;
    public static final int ASTURIAS = 19;
    public static final int VALENCIA = 20;
    public static final int ESPAÑA = 21;
    public static final int PAISVASCO= 22;
    public static final int ALAVA = 23;
    public static final int GIPUZCOA = 24;
    public static final int VIZCAYA = 25;
    

    /**
     * MainActivity hands these strings to Color.parseColor, so they must stay in a form it
     * accepts; every case here uses # followed by six hex digits.
     */
    public String primaryColor;
    public String secondaryColor;
    /**
     * Short and long display texts are resolved from string resources when getConfig runs, so they
     * follow the resource configuration active at that moment.
     */
    public String siglas;
    public String nombre;
    public Drawable logo;
    /**
     * Built with a new GifDrawable on each getConfig call, so two instances made from the same key
     * never hold the same GifDrawable object.
     */
    public GifDrawable gif;
    /**
     * Server root for this key, stored exactly as written; some keys use http and others https.
     */
    public String baseURL;
    /**
     * Set only by the Context constructor. An instance built with the value constructor keeps it
     * null, so calling getConfig on it with a known key throws inside the try and returns null.
     */
    private Context context;


    /**
     * Requires cid to be a key getConfig handles and its resources to load; otherwise getConfig
     * yields null and reading i.primaryColor throws NullPointerException out of this constructor.
     */
    public InterfaceConfig(Context context, String cid) {

        // Must come before getConfig, which reads strings and drawables through this field.
        this.context = context;
        // The returned object is only a carrier; its field values are copied and the object itself
        // is not kept.
        InterfaceConfig i = getConfig(cid);
        this.primaryColor = i.primaryColor;
        this.secondaryColor = i.secondaryColor;
        this.siglas = i.siglas;
        this.nombre = i.nombre;
        this.logo = i.logo;
        this.gif = i.gif;
        this.baseURL = i.baseURL;


    }

    /**
     * Stores the arguments as given, with no checks, and leaves context null.
     */
    public InterfaceConfig(String primaryColor, String secondaryColor, String siglas, String nombre, Drawable logo, GifDrawable gif, String baseURL) {

        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        this.siglas = siglas;
        this.nombre = nombre;
        this.logo = logo;
        this.gif = gif;
        this.baseURL = baseURL;

    }

    /**
     * Each case builds and returns a complete instance, so no case falls through to the next. A
     * null cid makes the string switch throw NullPointerException, which the catch absorbs, giving
     * null.
     */
    public InterfaceConfig getConfig(String cid) {
        // The try covers the checked IOException that the GifDrawable constructor declares, as
        // well as resource lookups that fail at runtime.
        try {
            switch (cid) {
                // Key "0" uses the same sMadrid/nMadrid strings and rffm_logo as key "10", but
                // differs in primary colour, GIF (loadinggif) and base URL.
                case "0": {
                    return new InterfaceConfig("#FF0000", "#b5b5b5", context.getString(R.string.sMadrid), context.getString(R.string.nMadrid),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.rffm_logo, null), new GifDrawable(context.getResources(), R.drawable.loadinggif),
                            "http://site00.example");

                }
                // Keys "0" to "11" all share the secondary colour string #b5b5b5 and differ in
                // primary colour, resources and URL.
                case "1": {
                    return new InterfaceConfig("#008f2f", "#b5b5b5", context.getString(R.string.sAndalucia), context.getString(R.string.nAndalucia),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fandaluza, null), new GifDrawable(context.getResources(), R.drawable.gif_andaluza),
                            "http://site01.example");


                }
                case "2": {
                    return new InterfaceConfig("#2f4f9e", "#b5b5b5", context.getString(R.string.sAndorra), context.getString(R.string.nAndorra),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fandorra, null), new GifDrawable(context.getResources(), R.drawable.gif_andorra),
                            "http://site02.example");

                }
                case "3": {
                    return new InterfaceConfig("#10a9fe", "#b5b5b5", context.getString(R.string.sAragon), context.getString(R.string.nAragon),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_aragon, null), new GifDrawable(context.getResources(), R.drawable.gif_aragon),
                            "http://site03.example");

                }
                case "4": {
                    return new InterfaceConfig("#52045a", "#b5b5b5", context.getString(R.string.sBaleares), context.getString(R.string.nBaleares),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fbaleares2, null), new GifDrawable(context.getResources(), R.drawable.gif_baleares),
                            "http://site04.example");

                }
                case "5": {
                    return new InterfaceConfig("#59ad29", "#b5b5b5", context.getString(R.string.sCantabria), context.getString(R.string.nCantabria),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fcantabria, null), new GifDrawable(context.getResources(), R.drawable.gif_cantabria),
                            "http://site05.example");

                }
                // Key "6" uses the sCastilla/nCastilla pair, while key "18" uses the separate
                // sCastillaL/nCastillaL pair.
                case "6": {
                    return new InterfaceConfig("#a9074b", "#b5b5b5", context.getString(R.string.sCastilla), context.getString(R.string.nCastilla),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fcastillam, null), new GifDrawable(context.getResources(), R.drawable.gif_ffcm),
                            "http://site06.example");

                }
                case "7": {
                    return new InterfaceConfig("#f5ab00", "#b5b5b5", context.getString(R.string.sCatalunya), context.getString(R.string.nCatalunya),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fcatalana2, null), new GifDrawable(context.getResources(), R.drawable.gif_catalunia),
                            "http://site07.example");
                }
                case "8": {
                    return new InterfaceConfig("#009a38", "#b5b5b5", context.getString(R.string.sExtremadura), context.getString(R.string.nExtremadura),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fextremadura, null), new GifDrawable(context.getResources(), R.drawable.gif_extremadura),
                            "http://site08.example");

                }
                case "9": {
                    return new InterfaceConfig("#00a3db", "#b5b5b5", context.getString(R.string.sGalicia), context.getString(R.string.nGalicia),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fgalicia, null), new GifDrawable(context.getResources(), R.drawable.gif_galicia),
                            "http://site09.example");

                }
                // The gif_madrid resource chosen here is also loaded by key "14".
                case "10": {
                    return new InterfaceConfig("#e42e32", "#b5b5b5", context.getString(R.string.sMadrid), context.getString(R.string.nMadrid),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.rffm_logo, null), new GifDrawable(context.getResources(), R.drawable.gif_madrid),
                            "http://site10.example");

                }
                // The gif_femafusa resource chosen here is also loaded by key "21".
                case "11": {
                    return new InterfaceConfig("#e2152f", "#b5b5b5", context.getString(R.string.sMadridS), context.getString(R.string.nMadridS),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_ffmsala, null), new GifDrawable(context.getResources(), R.drawable.gif_femafusa),
                            "http://site11.example");
                }
                // First key, in numeric order, whose secondary colour is #ffffff and whose URL
                // uses https instead of http.
                case "12": {
                    return new InterfaceConfig("#FF0000", "#ffffff", context.getString(R.string.sMurcia), context.getString(R.string.nMurcia),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_murcia, null), new GifDrawable(context.getResources(), R.drawable.gif_murcia),
                            "https://site12.example");

                }
                // MainActivity.onCreate passes "13", so this case supplies the login screen's
                // colours, texts and logo.
                case "13": {
                    return new InterfaceConfig("#00659e", "#b5b5b5", context.getString(R.string.sRioja), context.getString(R.string.nRioja),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_frioja, null), new GifDrawable(context.getResources(), R.drawable.gif_rioja),
                            "http://site13.example");

                }
                // Case order inside a switch has no effect: "15" sits before "14", yet each key
                // still selects only its own case.
                case "15": {
                    return new InterfaceConfig("#000000", "#d0d5d9", context.getString(R.string.sCeuta), context.getString(R.string.nCeuta),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_fceuta, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "http://site14.example");

                }
                case "14": {
                    return new InterfaceConfig("#007bab", "#b5b5b5", context.getString(R.string.sNovaNet), context.getString(R.string.nNovaNet),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_novanet, null), new GifDrawable(context.getResources(), R.drawable.gif_madrid),
                            "http://site15.example");

                }
                // From key "15" on, every case except "21" loads gif_ceuta, so replacing that
                // resource changes the loading animation for all of them.
                case "16": {
                    return new InterfaceConfig("#ed1c24", "#ffffff", context.getString(R.string.sNavarra), context.getString(R.string.nNavarra),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_navarra, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "http://site16.example");

                }
                case "17": {
                    return new InterfaceConfig("#0062ad", "#e0020a", context.getString(R.string.sMelilla), context.getString(R.string.nMelilla),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_melilla, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "http://site17.example");

                }
                case "18": {
                    return new InterfaceConfig("#a8053d", "#ffffff", context.getString(R.string.sCastillaL), context.getString(R.string.nCastillaL),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_castillal2, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "http://site18.example");

                }
                case "19": {
                    return new InterfaceConfig("#015eab", "#ffffff", context.getString(R.string.sAsturias), context.getString(R.string.nAsturias),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_asturias, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "https://site19.example");

                }
                case "20": {
                    return new InterfaceConfig("#fcb033", "#ffffff", context.getString(R.string.sValencia), context.getString(R.string.nValencia),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_valencia, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "http://site20.example");

                }
                // Identifiers containing ñ are legal Java; the ESPAÑA constant above carries the
                // matching code 21.
                case "21": {
                    return new InterfaceConfig("#ff2618", "#ffffff", context.getString(R.string.sEspañola), context.getString(R.string.nEspañola),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_rfef, null), new GifDrawable(context.getResources(), R.drawable.gif_femafusa),
                            "https://site21.example");

                }
                // Keys "19" and "21" to "25" use https URLs, while "20" uses http.
                case "22": {
                    return new InterfaceConfig("#009640", "#ffffff", context.getString(R.string.sPaisVasco), context.getString(R.string.nPaisVasco),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_paisvasco, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "https://site22.example");

                }
                case "23": {
                    return new InterfaceConfig("#C3006B", "#ffffff", context.getString(R.string.sAlava), context.getString(R.string.nAlava),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_alava, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "https://site23.example");

                }
                case "24": {
                    return new InterfaceConfig("#0f70aa", "#ffffff", context.getString(R.string.sGipuzcoa), context.getString(R.string.nGipuzcoa),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_gipuzcoa, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "https://site24.example");

                }
                case "25": {
                    return new InterfaceConfig("#bf3539", "#ffffff", context.getString(R.string.sVizcaya), context.getString(R.string.nVizcaya),
                            ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_vizcaina, null), new GifDrawable(context.getResources(), R.drawable.gif_ceuta),
                            "https://site25.example");

                }
                // Any other string, such as "26" or "", returns null here without touching
                // context.
                default: {
                    return null;
                }

            }

        } catch (Exception error) {

        }
        // Reached only after the catch has absorbed an exception, since every path inside the try
        // returns.
        return null;


    }


}
