/*
 * Subclasses FileProvider without adding or overriding any behavior.
 */
package com.vt.vidcrabber;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
