/*
 * Stores the tariff list as one Gson JSON string in a private SharedPreferences file and finds
 * tariffs in it by id or by the default flag. Each lookup reads and parses the whole stored list
 * again, so it sees the latest save. The static variants search a list the caller already holds.
 */
package android.taxi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.taxi.db.entity.TariffData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TariffHandler {
    private Context context;
    private SharedPreferences preferences;
    private final Gson gson = new Gson();
    /**
     * The TypeToken keeps the generic element type, so Gson reads the data back as TariffData
     * objects and not as untyped maps.
     */
    private final Type type = new TypeToken<List<TariffData>>() {
    }.getType();

    public TariffHandler(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("TariffData", Context.MODE_PRIVATE);
    }

    public void SaveTariffs(List<TariffData> tariffItems) {
        // A null or empty list is not saved, so the tariffs already stored stay in place and are
        // not cleared.
        if (tariffItems != null && tariffItems.size() > 0)
            preferences.edit().putString("AllTariffs", gson.toJson(tariffItems, type)).apply();
    }

    public List<TariffData> GetTariffs() {
        // A missing key yields "", which returns a new empty list instead of null.
        String alljsonTariffs = preferences.getString("AllTariffs", "");
        List<TariffData> result;
        if (!alljsonTariffs.equals(""))
            result = gson.fromJson(alljsonTariffs, type);
        else
            result = new ArrayList<>();
        return result;
    }

    public TariffData GetDefaultTariff() {
        List<TariffData> tariffItems = GetTariffs();
        for (TariffData item : tariffItems) {
            if (item.getIsDefault()) return item;
        }
        return null;
    }

    public TariffData GetTariffById(final int id) {
        List<TariffData> tariffItems = GetTariffs();
        for (TariffData item : tariffItems) {
            if (item.getIdTariff() == id)
                return item;
        }
        return null;
    }

    /**
     * When no id matches, falls back to the default tariff, and to null only when there is no
     * default either.
     */
    public static TariffData GetTariffByIdFromList(List<TariffData> tariffItems, final int id) {
        for (TariffData item : tariffItems) {
            if (item.getIdTariff() == id)
                return item;
        }
        return GetDefaultTariffFromList(tariffItems);
    }

    public static TariffData GetDefaultTariffFromList(List<TariffData> tariffItems) {
        for (TariffData item : tariffItems) {
            if (item.getIsDefault()) return item;
        }
        return null;
    }
}
