/*
 * Keeps RadioStation objects as rows of one SQLite table in station.db and reads them back as
 * lists. Both readers go through query(), which differs only by filter and sort column, and both
 * writers build their rows through values(), so the column names in onCreate, values() and query()
 * must stay in step. Each public method opens the database and closes it again before returning.
 */
package app.station.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.radiostations.app.singapore.radio.online.model.RadioStation;

import java.util.ArrayList;
import java.util.List;

/**
 * StationDatabase
 * keeps the radio stations in the table station. getAllStations() returns them in the order they
 * were stored, getFavouriteStations() only the favourites in the order they were marked.
 */
public class StationDatabase extends SQLiteOpenHelper {

    public StationDatabase(Context context) {
        // Schema version 1: onUpgrade is empty, so raising this number leaves an existing table
        // and its rows as they are, and onCreate runs only when the file is new.
        super(context, "station.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // favourite is REAL to hold the float of RadioStation; id AUTOINCREMENT numbers rows in
        // insert order, which getAllStations sorts by.
        db.execSQL("CREATE TABLE station (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, iconId TEXT, "
                + "urlAddress TEXT, favourite REAL, favouriteIndex INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<RadioStation> getAllStations() {
        // A null selection matches every row; sorting by id gives insert order.
        return query(null, "id");
    }

    public List<RadioStation> getFavouriteStations() {
        // A stored 1.0 matches this filter and 0.0 does not; favourites come back sorted by the
        // index they were marked with.
        return query("favourite = 1", "favouriteIndex");
    }

    public void saveStations(List<RadioStation> stations) {
        SQLiteDatabase db = getWritableDatabase();
        // Every station becomes a new row with no name check, so saving the same list twice stores
        // each station twice.
        for (RadioStation station : stations)
            db.insert("station", null, values(station));
        db.close();
    }

    // updates the row with the station's name, or inserts a new one when there is none
    public void saveStation(RadioStation station) {
        SQLiteDatabase db = getWritableDatabase();
        // update returns how many rows it changed: every row with this name is overwritten, and
        // only zero leads to the insert below.
        if (db.update("station", values(station), "name = ?", new String[]{station.name}) == 0)
            db.insert("station", null, values(station));
        db.close();
    }

    private List<RadioStation> query(String selection, String orderBy) {
        List<RadioStation> stations = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Null columns select all columns.
        Cursor cursor = db.query("station", null, selection, null, null, null, orderBy);
        while (cursor.moveToNext()) {
            // Columns are looked up by name, so their order in the table does not matter here.
            RadioStation station = new RadioStation(cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("iconId")),
                    cursor.getString(cursor.getColumnIndex("urlAddress")));
            station.favourite = cursor.getFloat(cursor.getColumnIndex("favourite"));
            station.favouriteIndex = cursor.getInt(cursor.getColumnIndex("favouriteIndex"));
            stations.add(station);
        }
        cursor.close();
        db.close();
        return stations;
    }

    /**
     * id is never put, so an insert gets a fresh id and an update keeps the row's existing one.
     */
    private ContentValues values(RadioStation station) {
        ContentValues values = new ContentValues();
        values.put("name", station.name);
        values.put("iconId", station.iconId);
        values.put("urlAddress", station.urlAddress);
        values.put("favourite", station.favourite);
        values.put("favouriteIndex", station.favouriteIndex);
        return values;
    }
}
