/*
 * Stand-in for DiffFinder of the maker's "LTV detector" library, which cannot be had here.
 * It compares the revision signed by the signature that covers the most bytes with the whole file,
 * object by object (an incremental update keeps the numbers of the objects it rewrites).
 * Allowed changes: a DSS dictionary (with its VRI) added to or changed in the catalog, and new
 * signature fields (document timestamps among them) with their widget annotations. Anything else,
 * such as page contents, pages, other fields or annotations or other catalog entries, is not.
 */
package ch.glue.ltvdetector.diff;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the changes made to a PDF after its last signed revision and tells whether they are allowed.
 */
public class DiffFinder {

    private static final PdfName DSS = new PdfName("DSS");

    /**
     * @param pdf the whole file
     * @return the differences between the widest signed revision and the whole file
     * @throws IOException if the file or its revision cannot be read
     */
    public DiffResult checkFile(final byte[] pdf) throws IOException {
        final List<String> forbidden = new ArrayList<String>();
        final PdfReader current = new PdfReader(pdf);
        final AcroFields fields = current.getAcroFields();
        String widest = null;
        long widestEnd = -1;
        for (Object signatureName : fields.getSignatureNames()) {
            final String name = (String) signatureName;
            final PdfArray range = fields.getSignatureDictionary(name).getAsArray(PdfName.BYTERANGE);
            final long end = (long) range.getAsNumber(2).intValue() + range.getAsNumber(3).intValue();
            if (end > widestEnd) {
                widestEnd = end;
                widest = name;
            }
        }
        if (widest == null) {
            forbidden.add("the file has no signature");
            return new DiffResult(forbidden);
        }
        final PdfReader signed = new PdfReader(fields.extractRevision(widest));
        final Set<Integer> dssObjects = new HashSet<Integer>();
        collectReferences(signed.getCatalog().get(DSS), dssObjects);
        collectReferences(current.getCatalog().get(DSS), dssObjects);
        final int catalogNumber = current.getTrailer().getAsIndirectObject(PdfName.ROOT).getNumber();
        final PdfIndirectReference info = current.getTrailer().getAsIndirectObject(PdfName.INFO);

        for (int number = 1; number < signed.getXrefSize(); number++) {
            final PdfObject before = signed.getPdfObject(number);
            final PdfObject after = current.getPdfObject(number);
            if (before == null || same(before, after)) {
                continue;
            }
            if (dssObjects.contains(number) || (info != null && info.getNumber() == number)) {
                // the DSS and its VRI, and the document information that every update rewrites
                continue;
            }
            if (number == catalogNumber) {
                checkDictionary((PdfDictionary) before, (PdfDictionary) after,
                        Arrays.asList(DSS, PdfName.ACROFORM), forbidden, "catalog");
            } else if (isDictionary(before, PdfName.PAGE)) {
                checkDictionary((PdfDictionary) before, (PdfDictionary) after,
                        Arrays.asList(PdfName.ANNOTS), forbidden, "page " + number);
            } else if (before.isDictionary() && ((PdfDictionary) before).contains(PdfName.FIELDS)) {
                checkDictionary((PdfDictionary) before, (PdfDictionary) after,
                        Arrays.asList(PdfName.FIELDS, PdfName.SIGFLAGS), forbidden, "form");
            } else if (before.isArray() && after != null && after.isArray()) {
                checkAddedSignatures((PdfArray) before, (PdfArray) after, forbidden, "array " + number);
            } else {
                forbidden.add("object " + number + " changed");
            }
        }
        return new DiffResult(forbidden);
    }

    /**
     * Allows changes of the given keys only; the catalog's AcroForm, a page's Annots and a form's
     * Fields may only gain signature fields and their widgets.
     */
    private void checkDictionary(final PdfDictionary before, final PdfDictionary after,
            final List<PdfName> allowedKeys, final List<String> forbidden, final String what) {
        final Set<Object> keys = new HashSet<Object>(before.getKeys());
        keys.addAll(after.getKeys());
        for (Object name : keys) {
            final PdfName key = (PdfName) name;
            final PdfObject oldValue = before.get(key);
            final PdfObject newValue = after.get(key);
            if (same(oldValue, newValue)
                    || allowedKeys.contains(key) && (DSS.equals(key) || PdfName.SIGFLAGS.equals(key))) {
                continue;
            }
            if (!allowedKeys.contains(key)) {
                forbidden.add(what + ": " + key + " changed");
            } else if (PdfName.ACROFORM.equals(key)) {
                final PdfObject oldForm = PdfReader.getPdfObject(oldValue);
                final PdfObject newForm = PdfReader.getPdfObject(newValue);
                if (oldForm == null) {
                    checkAddedSignatures(new PdfArray(), ((PdfDictionary) newForm).getAsArray(PdfName.FIELDS),
                            forbidden, what);
                } else {
                    checkDictionary((PdfDictionary) oldForm, (PdfDictionary) newForm,
                            Arrays.asList(PdfName.FIELDS, PdfName.SIGFLAGS), forbidden, "form");
                }
            } else {
                final PdfObject oldArray = PdfReader.getPdfObject(oldValue);
                checkAddedSignatures(oldArray == null ? new PdfArray() : (PdfArray) oldArray,
                        (PdfArray) PdfReader.getPdfObject(newValue), forbidden, what);
            }
        }
    }

    /**
     * The new array must keep every old entry and may only add signature fields or their widgets.
     */
    private void checkAddedSignatures(final PdfArray before, final PdfArray after, final List<String> forbidden,
            final String what) {
        if (after == null || after.size() < before.size()) {
            forbidden.add(what + ": entries removed");
            return;
        }
        for (int k = 0; k < after.size(); k++) {
            if (k < before.size()) {
                if (!same(before.getPdfObject(k), after.getPdfObject(k))) {
                    forbidden.add(what + ": entry " + k + " replaced");
                }
                continue;
            }
            final PdfDictionary added = after.getAsDict(k);
            if (added == null || !isSignatureField(added)) {
                forbidden.add(what + ": a field or annotation that is no signature was added");
            }
        }
    }

    private boolean isSignatureField(final PdfDictionary field) {
        if (PdfName.SIG.equals(field.getAsName(PdfName.FT))) {
            return true;
        }
        final PdfDictionary parent = field.getAsDict(PdfName.PARENT);
        return PdfName.WIDGET.equals(field.getAsName(PdfName.SUBTYPE)) && parent != null
                && PdfName.SIG.equals(parent.getAsName(PdfName.FT));
    }

    private boolean isDictionary(final PdfObject object, final PdfName type) {
        return object.isDictionary() && type.equals(((PdfDictionary) object).getAsName(PdfName.TYPE));
    }

    private void collectReferences(final PdfObject object, final Set<Integer> numbers) {
        if (object == null) {
            return;
        }
        if (object.isIndirect()) {
            if (!numbers.add(((PdfIndirectReference) object).getNumber())) {
                return;
            }
            collectReferences(PdfReader.getPdfObject(object), numbers);
        } else if (object.isDictionary() || object.isStream()) {
            final PdfDictionary dictionary = (PdfDictionary) object;
            for (Object key : dictionary.getKeys()) {
                collectReferences(dictionary.get((PdfName) key), numbers);
            }
        } else if (object.isArray()) {
            for (PdfObject element : ((PdfArray) object).getElements()) {
                collectReferences(element, numbers);
            }
        }
    }

    /**
     * Compares two objects without following references: references are equal by number.
     */
    private boolean same(final PdfObject a, final PdfObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.type() != b.type()) {
            return false;
        }
        if (a.isIndirect()) {
            return ((PdfIndirectReference) a).getNumber() == ((PdfIndirectReference) b).getNumber();
        }
        if (a.isArray()) {
            final PdfArray arrayA = (PdfArray) a;
            final PdfArray arrayB = (PdfArray) b;
            if (arrayA.size() != arrayB.size()) {
                return false;
            }
            for (int k = 0; k < arrayA.size(); k++) {
                if (!same(arrayA.getPdfObject(k), arrayB.getPdfObject(k))) {
                    return false;
                }
            }
            return true;
        }
        if (a.isDictionary() || a.isStream()) {
            final PdfDictionary dictA = (PdfDictionary) a;
            final PdfDictionary dictB = (PdfDictionary) b;
            if (!dictA.getKeys().equals(dictB.getKeys())) {
                return false;
            }
            for (Object key : dictA.getKeys()) {
                if (!same(dictA.get((PdfName) key), dictB.get((PdfName) key))) {
                    return false;
                }
            }
            if (a.isStream()) {
                try {
                    return Arrays.equals(PdfReader.getStreamBytesRaw((PRStream) a),
                            PdfReader.getStreamBytesRaw((PRStream) b));
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }
        if (a.isString()) {
            return Arrays.equals(((PdfString) a).getOriginalBytes(), ((PdfString) b).getOriginalBytes());
        }
        return a.toString().equals(b.toString());
    }
}
