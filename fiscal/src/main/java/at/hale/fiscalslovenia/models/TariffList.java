/*
 * A serialisable list of Integer values with no members beyond those of ArrayList.
 */
package at.hale.fiscalslovenia.models;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class TariffList extends ArrayList<Integer> implements Serializable {
}
