package android.taxi.repository;

import android.taxi.db.dao.TariffDataDao;

import javax.inject.Inject;

/**
 * Gives access to the stored tariffs.
 */
public class TariffRepository {

    @Inject
    TariffDataDao tariffDataDao;

    @Inject
    public TariffRepository() {
    }
}
