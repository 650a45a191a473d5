package app.run;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

/**
 * Configuración del aspecto o apariencia de la GUI.
 *
 */
public class UiConfig {
    /**
     * Debemos detectar el sistema operativo, pues no siempre utilizamos el
     * estilo de ventana y botones nativo ("look and feel").
     */
    public static final boolean IS_WINDOWS;
    public static final boolean IS_LINUX;
    public static final boolean IS_MAC;

    /**
     * Cada usuario tendrá su tamaño de letra preferido, que recordamos en las
     * preferencias del usuario en su sistema operativo, usando la clase
     * java.util.prefs.Preferences.
     */
    public static final Font FONT;

    static {
        // None of the three flags may be true on other systems.
        String osName = System.getProperty("os.name").toLowerCase();
        IS_WINDOWS = osName.startsWith("windows");
        IS_LINUX = osName.startsWith("linux");
        IS_MAC = osName.startsWith("mac os x");

        int fontSize = 12;
        int defaultSize = 12;
        // Without a display the screen size cannot be queried, so 12 points is used.
        if (!GraphicsEnvironment.isHeadless()) {
            // El tamaño por defecto depende de la altura de la pantalla; el
            // usuario puede preferir otro tamaño de 11 a 22 puntos.
            int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
            // Heights up to 600 give 12; 601 to 768 give 14; above 768 give 16 on Mac and 17
            // elsewhere.
            if (screenHeight > 600) {
                defaultSize = 14;
                if (screenHeight > 768)
                    defaultSize = IS_MAC ? 16 : 17;
            }
            fontSize = getPreferences().getInt("fontSize", defaultSize);
            if (fontSize < 11 || fontSize > 22)
                fontSize = defaultSize;        // En caso haya valor corrupto en las preferencias del usuario.
        }
        // Fuente "Dialog" del tamaño elegido.
        FONT = new Font(Font.DIALOG, Font.PLAIN, fontSize);
    }

    /**
     * Devuelve el nodo de preferencias "bd4/preferences" del usuario (y lo
     * crea si aún no existe).
     */
    private static Preferences getPreferences() {
        return Preferences.userRoot().node("bd4").node("preferences");
    }

    public static void applyLookAndFeel() {
        /*
         * En Linux usamos el "look and feel" multiplataforma; en los demás
         * sistemas, el nativo.
         */
        String className = IS_LINUX ? UIManager.getCrossPlatformLookAndFeelClassName() :
                                      UIManager.getSystemLookAndFeelClassName();
        // If the look and feel cannot be installed, the current one stays and the fonts are still
        // applied.
        try {
            UIManager.setLookAndFeel(className);
        } catch (AssertionError | Exception e) {
            // Nothing to do
        }
        // Components read these defaults when their UI is installed, so this must run before
        // windows are built. Component types not listed here keep their usual font.
        UIManager.put("Button.font", FONT);
        UIManager.put("EditorPane.font", FONT);
        UIManager.put("FormattedTextField.font", FONT);
        UIManager.put("Label.font", FONT);
        UIManager.put("OptionPane.font", FONT);
        UIManager.put("OptionPane.messageFont", FONT);
        UIManager.put("OptionPane.buttonFont", FONT);
        UIManager.put("Panel.font", FONT);
        UIManager.put("ProgressBar.font", FONT);
        UIManager.put("TextField.font", FONT);
    }
}
