/*
 * Feature codes; BigdataLogger routes entries by ordinal, so their order matters.
 */
package app.brimevia.model;

public enum LocationFeature {
    NSMA, NSMC, NSNR, NSAD, NSTR, NSTA, NSLP, NSPE, NSML, ADAD, ADLT, PKPU, ADLP, NLPA, SHAD, GRND, NSPC, DRIV, XOER
}
