/*
 * Declares an empty class that extends nothing and holds no members.
 */
package es.selsabex.serviciosconectados;

public class WebViewActivity {

}
