/*
 * Plain stand-in for the account register service (account.example/message/oauth/client/*.do) and
 * its register page (register.example/reg/mix/mobile/index.do, stubs/web/webservices/register.html),
 * served by WebServices over HTTPS. Names are kept until reset; any non-empty verify text passes,
 * since the verify image is a plain placeholder.
 */
package webservices;

import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Register {
    private final Set<String> names = new HashSet<String>();

    synchronized void reset() {
        names.clear();
    }

    synchronized String answer(String file, Map<String, String> p, byte[] image) {
        String name = p.containsKey("username") ? text(p.get("username")) : null;
        switch (file) {
            case "time.do":
                return String.valueOf(System.currentTimeMillis());
            case "nsimg.do":
                return "id=" + Base64.getEncoder().encodeToString(String.valueOf(System.nanoTime()).getBytes())
                        + "&img=" + Base64.getEncoder().encodeToString(image);
            case "exist.do":
                return names.contains(name) ? "1" : "0";
            case "pswdlev.do":
                String password = text(p.get("password"));
                if (password.contains(" ")) {
                    return "-503";
                }
                return password.matches("[0-9]+") ? "-505" : String.valueOf(Math.min(3, password.length() / 4));
            case "imgcheck.do":
                return p.get("imgtxt").isEmpty() ? "-99" : "0";
            case "register.do":
                return name.isEmpty() || !names.add(name) ? "1" : "0";
            default:
                return "-1";
        }
    }

    /** The register page: its form hands the name, the password and this page's token to the app's page bridge. */
    String page(String html) {
        return html.replace("{token}", Base64.getEncoder().encodeToString(String.valueOf(System.nanoTime()).getBytes()));
    }

    /** The form sends names and passwords in Base64 with line breaks; a '+' sent bare arrives decoded as a space. */
    private static String text(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64.replace(' ', '+')));
    }
}
