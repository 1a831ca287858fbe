/*
 * Flattens the "menu" array of a server JSON response into a list of ItemsMenu entries tagged with
 * depth 1 to 3. readMenuJSON walks the top-level sections and their "subnivel" children. It hands
 * each non-empty third level to getSubItems, whose list is attached to its level-2 parent. Both
 * methods catch JSONException themselves and return whatever they collected before it.
 */
package webservice;

import android.util.Log;

import es.privolin.nfg.ItemsMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static String testJSON = "{\"estado\": \"1\",\"sesion_ok\": \"1\",\"nombre_usuario\": \"usuario demo\",\"foto\": \"efowmm930mt356n9356mn35963596yn356ynm35\",\"url_alarmas\": \"NPcd/NFG_Alarmas?cod_primaria=2323\",\"periodo_alarmas\": \"5\",\"url_grabar_foto\": \"/NFG_APP_GrabarFotoUsuario?fichero_img= efowmm930&nombre_img=foto.jpg\",\"enlace_portada\": \" /NPortada\",\"enlace_alarmas\": \" NPcd/NFG_VerAlarmas?cod_primaria=2323\",\"enlace_correo\": \" NPcd/NFG_VerCorreos?cod_primaria=2323\",\"enlace_perfil\": \" NPcd/NFG_VerPerfil?cod_primaria=2323\",\"menu\": [{\"nombre\": \"Seccion 1\",\"url\": \"\",\" subnivel\": [{\"nombre\": \"Seccion 1 Primer Nivel\",\"url\": \"\",\" subnivel\": [{\"nombre\": \"Seccion 1 Segundo Nivel\",\"url\": \"NPcd/NFG_Seccion1Segundo_Nivel?cod_primaria=2323\"}]}]}],\"numero_avisos_alarma\": \"5\",\"numero_correos_sin_leer\": \"12\",\"logout\": \"/NLogout \"}";

    /**
     * Example: a section "A" whose subnivel holds "B" with an empty subnivel and url "u" yields [1
     * "A"], [2 "B", "u"]. A top-level section without a "subnivel" key adds nothing.
     */
    public static ArrayList<ItemsMenu> readMenuJSON(JSONObject response) {
        ArrayList<ItemsMenu> menu = new ArrayList<>();
        // The try encloses the whole loop, so a missing "nombre" or "url" stops processing at that
        // entry and the items added before it are still returned. A missing "menu" key gives an
        // empty list.
        try {
            JSONArray menuJSON = response.getJSONArray("menu");
            Log.d("TESTMENU", "MenuJSON: " + menuJSON);
            for (int i = 0; i < menuJSON.length(); i++) {
                JSONObject seccionJSON = menuJSON.getJSONObject(i);
                if (seccionJSON.has("subnivel")) {
                    JSONArray subnivel1JSON = seccionJSON.getJSONArray("subnivel");
                    // Both branches add the same level-1 item, and only a non-empty list goes on
                    // to level 2.
                    if (subnivel1JSON.length() == 0) {
                        menu.add(new ItemsMenu(1, seccionJSON.getString("nombre")));
                        Log.d("TESTMENU", "ENTRO" +seccionJSON.getString("nombre"));
                    } else {
                        Log.d("TESTMENU", "ENTRO" +seccionJSON.toString());
                        menu.add(new ItemsMenu(1, seccionJSON.getString("nombre")));
                        for (int j = 0; j < subnivel1JSON.length(); j++) {
                            JSONObject subnivel2JSON = subnivel1JSON.getJSONObject(j);
                            // A level 2 entry with an empty or no "subnivel" becomes a leaf item
                            // with its own url. A non-empty one carries its children as level 3 items.
                            if (subnivel2JSON.has("subnivel")) {
                                JSONArray subnivel2JSONArray = subnivel2JSON.getJSONArray("subnivel");
                                if (subnivel2JSONArray.length() == 0) {
                                    menu.add(new ItemsMenu(2, subnivel2JSON.getString("nombre"), subnivel2JSON.getString("url")));
                                } else {
                                    // This level-2 entry carries no url; its children, built by
                                    // getSubItems, hold the urls.
                                    menu.add(new ItemsMenu(2, subnivel2JSON.getString("nombre"), getSubItems(subnivel2JSONArray)));
                                }
                            } else {
                                menu.add(new ItemsMenu(2, subnivel2JSON.getString("nombre"), subnivel2JSON.getString("url")));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }

    /**
     * Each entry needs "nombre" and "url", and any deeper "subnivel" is ignored. A bad entry ends
     * the loop, and the entries before it are kept.
     */
    public static List<ItemsMenu> getSubItems(JSONArray subitemsJSON) {
        List<ItemsMenu> menu = new ArrayList<>();
        try {
            for (int i = 0; i < subitemsJSON.length(); i++) {
                JSONObject seccion3JSON = subitemsJSON.getJSONObject(i);
                menu.add(new ItemsMenu(3, seccion3JSON.getString("nombre"), seccion3JSON.getString("url")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }
}
