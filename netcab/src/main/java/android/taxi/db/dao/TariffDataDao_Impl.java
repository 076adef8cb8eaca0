/*
 * Stores and reads tariff rows in the `tariff` table of a Room SQLite database, wrapping each
 * operation in an RxJava Completable or Single so the SQL runs only when something subscribes.
 * Writes go through one shared insertion adapter or one shared delete statement, and each runs
 * inside a database transaction that commits only if the statement finishes without throwing.
 * Reads build their RoomSQLiteQuery when the method is called, then on subscription run it, map
 * each row column by column into a TariffData and close the cursor. The single-row reads signal
 * EmptyResultSetException instead of emitting null.
 */
package android.taxi.db.dao;

import android.database.Cursor;
import android.taxi.db.entity.TariffData;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.rxjava3.EmptyResultSetException;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TariffDataDao_Impl implements TariffDataDao {
  // Database shared by every method here; all transactions, statements and cursors are opened
  // through it.
  private final RoomDatabase __db;

  // Reused by both insert and insertAll, so a change to the column list or binding order affects
  // both.
  private final EntityInsertionAdapter<TariffData> __insertionAdapterOfTariffData;

  // Holds one compiled DELETE statement that is lent out per call; each acquire must be matched by
  // a release, which deleteAllTariffs does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllTariffs;

  public TariffDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTariffData = new EntityInsertionAdapter<TariffData>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 6 follow this column order, which bind below must keep; OR REPLACE
        // makes a row that hits a uniqueness conflict overwrite the stored row instead of failing.
        return "INSERT OR REPLACE INTO `tariff` (`id_tariff`,`tariff_name`,`start_fee`,`price_km`,`price_for_wait_time_per_hour`,`is_default`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TariffData value) {
        stmt.bindLong(1, value.getIdTariff());
        // A null tariff name is written as SQL NULL, and the readers below turn NULL back into a
        // null String.
        if (value.getTariffName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTariffName());
        }
        stmt.bindDouble(3, value.getStartFee());
        stmt.bindDouble(4, value.getPriceKm());
        stmt.bindDouble(5, value.getWaitTimeHour());
        final int _tmp;
        // The flag is stored as an integer, true as 1 and false as 0, which is what the
        // `is_default = 1` filter in getDefaultTariff matches.
        _tmp = value.getIsDefault() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAllTariffs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tariff";
        return _query;
      }
    };
  }

  // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the write
  // back; the exception then reaches the subscriber through onError.
  @Override
  public Completable insert(final TariffData tariffData) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTariffData.insert(tariffData);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // All rows share one transaction, so if the third of five rows fails, the first two are rolled
  // back as well; an empty list commits a transaction that writes nothing.
  @Override
  public Completable insertAll(final List<TariffData> data) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTariffData.insert(data);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Removes every tariff row; until new rows are inserted, getDefaultTariff and getTariffById fail
  // with EmptyResultSetException while getAll returns an empty list.
  @Override
  public Completable deleteAllTariffs() {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The statement is taken before the transaction opens and released only after it ends, so
        // it goes back to the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllTariffs.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAllTariffs.release(_stmt);
        }
      }
    });
  }

  // The query object is acquired when this method is called, not on subscription; it binds no
  // arguments, hence the count of 0.
  @Override
  public Single<List<TariffData>> getAll() {
    final String _sql = "SELECT * FROM tariff";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<TariffData>>() {
      @Override
      public List<TariffData> call() throws Exception {
        // Runs on whatever thread subscribes; the false argument asks for the live cursor rather
        // than a copied one.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once, before the loop, so the order SELECT * returns them in
          // does not matter; a missing column throws instead of reading the wrong field.
          final int _cursorIndexOfIdTariff = CursorUtil.getColumnIndexOrThrow(_cursor, "id_tariff");
          final int _cursorIndexOfTariffName = CursorUtil.getColumnIndexOrThrow(_cursor, "tariff_name");
          final int _cursorIndexOfStartFee = CursorUtil.getColumnIndexOrThrow(_cursor, "start_fee");
          final int _cursorIndexOfPriceKm = CursorUtil.getColumnIndexOrThrow(_cursor, "price_km");
          final int _cursorIndexOfWaitTimeHour = CursorUtil.getColumnIndexOrThrow(_cursor, "price_for_wait_time_per_hour");
          final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
          // Sized from the row count; an empty table yields an empty list, not an error.
          final List<TariffData> _result = new ArrayList<TariffData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TariffData _item;
            final int _tmpIdTariff;
            _tmpIdTariff = _cursor.getInt(_cursorIndexOfIdTariff);
            final String _tmpTariffName;
            if (_cursor.isNull(_cursorIndexOfTariffName)) {
              _tmpTariffName = null;
            } else {
              _tmpTariffName = _cursor.getString(_cursorIndexOfTariffName);
            }
            final double _tmpStartFee;
            _tmpStartFee = _cursor.getDouble(_cursorIndexOfStartFee);
            final double _tmpPriceKm;
            _tmpPriceKm = _cursor.getDouble(_cursorIndexOfPriceKm);
            final double _tmpWaitTimeHour;
            _tmpWaitTimeHour = _cursor.getDouble(_cursorIndexOfWaitTimeHour);
            final boolean _tmpIsDefault;
            final int _tmp;
            // Any non-zero stored value counts as true, so a row holding 2 still reads as a
            // default tariff.
            _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
            _tmpIsDefault = _tmp != 0;
            _item = new TariffData(_tmpIdTariff,_tmpTariffName,_tmpStartFee,_tmpPriceKm,_tmpWaitTimeHour,_tmpIsDefault);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is given back only when this callable is garbage collected, so the same
      // Single can be subscribed again and rerun the query before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same SQL and row mapping as getAll; a change to the column mapping has to be made in both
  // methods.
  @Override
  public Single<List<TariffData>> getAllTariffs() {
    final String _sql = "SELECT * FROM tariff";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<TariffData>>() {
      @Override
      public List<TariffData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdTariff = CursorUtil.getColumnIndexOrThrow(_cursor, "id_tariff");
          final int _cursorIndexOfTariffName = CursorUtil.getColumnIndexOrThrow(_cursor, "tariff_name");
          final int _cursorIndexOfStartFee = CursorUtil.getColumnIndexOrThrow(_cursor, "start_fee");
          final int _cursorIndexOfPriceKm = CursorUtil.getColumnIndexOrThrow(_cursor, "price_km");
          final int _cursorIndexOfWaitTimeHour = CursorUtil.getColumnIndexOrThrow(_cursor, "price_for_wait_time_per_hour");
          final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
          final List<TariffData> _result = new ArrayList<TariffData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TariffData _item;
            final int _tmpIdTariff;
            _tmpIdTariff = _cursor.getInt(_cursorIndexOfIdTariff);
            final String _tmpTariffName;
            if (_cursor.isNull(_cursorIndexOfTariffName)) {
              _tmpTariffName = null;
            } else {
              _tmpTariffName = _cursor.getString(_cursorIndexOfTariffName);
            }
            final double _tmpStartFee;
            _tmpStartFee = _cursor.getDouble(_cursorIndexOfStartFee);
            final double _tmpPriceKm;
            _tmpPriceKm = _cursor.getDouble(_cursorIndexOfPriceKm);
            final double _tmpWaitTimeHour;
            _tmpWaitTimeHour = _cursor.getDouble(_cursorIndexOfWaitTimeHour);
            final boolean _tmpIsDefault;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
            _tmpIsDefault = _tmp != 0;
            _item = new TariffData(_tmpIdTariff,_tmpTariffName,_tmpStartFee,_tmpPriceKm,_tmpWaitTimeHour,_tmpIsDefault);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<TariffData> getDefaultTariff() {
    // When several rows have is_default = 1, LIMIT 1 without ORDER BY returns one of them, and the
    // query does not say which.
    final String _sql = "SELECT * FROM tariff WHERE is_default = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<TariffData>() {
      @Override
      public TariffData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdTariff = CursorUtil.getColumnIndexOrThrow(_cursor, "id_tariff");
          final int _cursorIndexOfTariffName = CursorUtil.getColumnIndexOrThrow(_cursor, "tariff_name");
          final int _cursorIndexOfStartFee = CursorUtil.getColumnIndexOrThrow(_cursor, "start_fee");
          final int _cursorIndexOfPriceKm = CursorUtil.getColumnIndexOrThrow(_cursor, "price_km");
          final int _cursorIndexOfWaitTimeHour = CursorUtil.getColumnIndexOrThrow(_cursor, "price_for_wait_time_per_hour");
          final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
          final TariffData _result;
          // moveToFirst returns false on an empty result, which leaves _result null for the check
          // below.
          if(_cursor.moveToFirst()) {
            final int _tmpIdTariff;
            _tmpIdTariff = _cursor.getInt(_cursorIndexOfIdTariff);
            final String _tmpTariffName;
            if (_cursor.isNull(_cursorIndexOfTariffName)) {
              _tmpTariffName = null;
            } else {
              _tmpTariffName = _cursor.getString(_cursorIndexOfTariffName);
            }
            final double _tmpStartFee;
            _tmpStartFee = _cursor.getDouble(_cursorIndexOfStartFee);
            final double _tmpPriceKm;
            _tmpPriceKm = _cursor.getDouble(_cursorIndexOfPriceKm);
            final double _tmpWaitTimeHour;
            _tmpWaitTimeHour = _cursor.getDouble(_cursorIndexOfWaitTimeHour);
            final boolean _tmpIsDefault;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
            _tmpIsDefault = _tmp != 0;
            _result = new TariffData(_tmpIdTariff,_tmpTariffName,_tmpStartFee,_tmpPriceKm,_tmpWaitTimeHour,_tmpIsDefault);
          } else {
            _result = null;
          }
          // RxJava's Single cannot emit null, so a missing row becomes onError with
          // EmptyResultSetException, whose message includes the SQL text.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<TariffData> getTariffById(final int id) {
    // id_tariff is matched exactly; LIMIT 1 stops after the first hit.
    final String _sql = "SELECT * FROM tariff WHERE id_tariff = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound into placeholder 1 now, at call time; each later subscription reruns the
    // query with this same value.
    _statement.bindLong(_argIndex, id);
    return RxRoom.createSingle(new Callable<TariffData>() {
      @Override
      public TariffData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdTariff = CursorUtil.getColumnIndexOrThrow(_cursor, "id_tariff");
          final int _cursorIndexOfTariffName = CursorUtil.getColumnIndexOrThrow(_cursor, "tariff_name");
          final int _cursorIndexOfStartFee = CursorUtil.getColumnIndexOrThrow(_cursor, "start_fee");
          final int _cursorIndexOfPriceKm = CursorUtil.getColumnIndexOrThrow(_cursor, "price_km");
          final int _cursorIndexOfWaitTimeHour = CursorUtil.getColumnIndexOrThrow(_cursor, "price_for_wait_time_per_hour");
          final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
          final TariffData _result;
          // Same row mapping as getDefaultTariff; no row for the id leaves _result null and leads
          // to the exception below.
          if(_cursor.moveToFirst()) {
            final int _tmpIdTariff;
            _tmpIdTariff = _cursor.getInt(_cursorIndexOfIdTariff);
            final String _tmpTariffName;
            if (_cursor.isNull(_cursorIndexOfTariffName)) {
              _tmpTariffName = null;
            } else {
              _tmpTariffName = _cursor.getString(_cursorIndexOfTariffName);
            }
            final double _tmpStartFee;
            _tmpStartFee = _cursor.getDouble(_cursorIndexOfStartFee);
            final double _tmpPriceKm;
            _tmpPriceKm = _cursor.getDouble(_cursorIndexOfPriceKm);
            final double _tmpWaitTimeHour;
            _tmpWaitTimeHour = _cursor.getDouble(_cursorIndexOfWaitTimeHour);
            final boolean _tmpIsDefault;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDefault);
            _tmpIsDefault = _tmp != 0;
            _result = new TariffData(_tmpIdTariff,_tmpTariffName,_tmpStartFee,_tmpPriceKm,_tmpWaitTimeHour,_tmpIsDefault);
          } else {
            _result = null;
          }
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports that no type converters are needed, since every column maps to an int, double, boolean
  // or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
