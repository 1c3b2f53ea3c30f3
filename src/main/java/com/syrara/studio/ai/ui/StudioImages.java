/*
 * Resolves icons from Studio's image bundle for two uses: descriptor returns a JFace descriptor
 * and falls back to this plug-in's own icon, while starterIcons inlines five PNGs as base64 data
 * URIs for the HTML page. Both paths go through find, which returns null when the bundle or the
 * file is absent.
 */
package com.syrara.studio.ai.ui;

import com.syrara.studio.ai.render.HtmlPage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

/** Reads Studio's own icon assets. */
final class StudioImages {

    static final String BUNDLE = "org.mule.tooling.images";
    static final String FLOW = "images/palette/flow.png";
    static final String MULE = "images/obj/mule.png";
    static final String MUNIT = "images/obj/munit.png";
    static final String MUNIT_TEST = "images/palette/munit-test.png";
    static final String ERROR_HANDLER = "images/palette/error-handler.png";
    static final String WEBSITE = "icons/forge-round24.png";
    /**
     * Cap on an inlined icon: 64 × 1024 = 65,536 bytes.
     */
    private static final int MAX_BYTES = 64 * 1024;

    private StudioImages() {}

    static ImageDescriptor descriptor(String path, String fallbackPluginIcon) {
        // A descriptor is only requested from the bundle once the file is known to exist there.
        if (find(BUNDLE, path) != null) {
            ImageDescriptor studio = AbstractUIPlugin.imageDescriptorFromPlugin(BUNDLE, path);
            if (studio != null) {
                return studio;
            }
        }
        // Falls back to this plug-in's own icon when Studio's asset is missing.
        return AbstractUIPlugin.imageDescriptorFromPlugin("com.syrara.studio.ai", fallbackPluginIcon);
    }

    /**
     * Argument order follows the HtmlPage.Icons constructor; any entry may be null when its file
     * is missing, unreadable or over the size cap.
     */
    static HtmlPage.Icons starterIcons() {
        return new HtmlPage.Icons(
            dataUri(BUNDLE, FLOW), dataUri(BUNDLE, MULE), dataUri(BUNDLE, MUNIT_TEST),
            dataUri(BUNDLE, ERROR_HANDLER), dataUri("com.syrara.studio.ai", WEBSITE));
    }

    private static String dataUri(String bundleId, String path) {
        URL url = find(bundleId, path.replace(".png", "@2x.png"));
        if (url == null) {
            url = find(bundleId, path);
        }
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            // Reads one byte past the cap, so an oversized file is detected without reading all of
            // it: getting 65,537 bytes means it is too big and yields null.
            byte[] data = in.readNBytes(MAX_BYTES + 1);
            return data.length > MAX_BYTES ? null
                : "data:image/png;base64," + Base64.getEncoder().encodeToString(data);
        } catch (IOException e) {
            // A read failure is treated like a missing file.
            return null;
        }
    }

    private static URL find(String bundleId, String path) {
        Bundle bundle = Platform.getBundle(bundleId);
        return bundle == null ? null : FileLocator.find(bundle, new Path(path));
    }

}
