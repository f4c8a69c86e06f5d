/*
 * Stand-in for the host platform's form metadata: each form's metadata is one properties file,
 * metadata/<formId>.properties on the class path, mapping each control key of its layout to the
 * control's class, and "listformid" to a bill's list form.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String billFormId) {
        return new FormConfig(getFormMetadata(billFormId).getProperty("listformid"));
    }

    /**
     * An unknown form has empty metadata.
     */
    public static Properties getFormMetadata(String formId) {
        Properties metadata = new Properties();
        try (InputStream in = FormMetadataCache.class.getResourceAsStream("/metadata/" + formId + ".properties")) {
            if (in != null) {
                metadata.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return metadata;
    }
}
