package com.solvalio.android.pdf.util;

/**
 * The same as ReferenceCache (the JBIG2 globals cache uses this name).
 */
public class ReferenceMap extends ReferenceCache {
}
