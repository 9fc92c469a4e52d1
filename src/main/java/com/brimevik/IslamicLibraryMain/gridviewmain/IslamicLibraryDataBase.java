/*
 * SQLite store for the library catalogue, with one table of books and one of categories, mapped to
 * and from Constants objects. Inserts and bulk deletes open the writable database and close it
 * afterwards. The read methods build Constants by column position, so their indexes must follow
 * the column order set in onCreate. Raising DATABASE_VERSION makes onUpgrade drop and recreate
 * both tables.
 */
package com.brimevik.IslamicLibraryMain.gridviewmain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brimevik.IslamicLibraryMain.favouritebook.Constants;

import java.util.ArrayList;

public class IslamicLibraryDataBase extends SQLiteOpenHelper {
	/**
	 * Raising this value runs onUpgrade on databases created under an older version.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "IslamicLibrary";
	public static final String TABLE_BOOKS = "allbooks";
	public static final String KEY_ID_BOOK = "id";
	public static final String KEY_BOOK_CATEGORY_ID = "book_category_id";
	public static final String KEY_BOOK_NAME = "bookname";
	public static final String KEY_BOOK_URL = "bookurl";
	public static final String KEY_BOOK_AUTHOR = "author";
	public static final String KEY_BOOK_CREATED_AT = "createdat";
	public static final String KEY_BOOK_IMAGE = "image";
	public static final String KEY_BOOK_LANGUAGE = "language";
	public static final String TABLE_CATEGORIES = "category";
	/**
	 * Both tables name their creation column createdat and their key id, so these constants share
	 * values with the book ones.
	 */
	public static final String KEY_CATEGORY_CREATED_AT = "createdat";
	public static final String KEY_CATEGORY_ID = "id";
	public static final String KEY_CATEGORY_CATEGORYID = "category_id";
	public static final String KEY_CATEGORY_NAME = "categoryname";
	public static final String KEY_CATEGORY_IMAGE = "categoryimage";
	public IslamicLibraryDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order fixed here sets the cursor indexes used below: 0 id, 1
		// book_category_id, 2 bookname, 3 bookurl, 4 author, 5 image, 6 language, 7 createdat.
		String CREATE_TABLE_BOOKS = "CREATE TABLE "
				+ TABLE_BOOKS + "(" + KEY_ID_BOOK + " INTEGER PRIMARY KEY,"
				+ KEY_BOOK_CATEGORY_ID + " TEXT," + KEY_BOOK_NAME + " TEXT,"
				+ KEY_BOOK_URL + " TEXT," + KEY_BOOK_AUTHOR + " TEXT,"
				+ KEY_BOOK_IMAGE + " TEXT,"+ KEY_BOOK_LANGUAGE + " TEXT,"
				+ KEY_BOOK_CREATED_AT + " TEXT" + ")";
		// Category columns by index: 0 id, 1 category_id, 2 categoryname, 3 categoryimage, 4
		// createdat.
		String CREATE_TABLE_CATEGORIES = "CREATE TABLE " + TABLE_CATEGORIES + "("
				+ KEY_CATEGORY_ID + " INTEGER PRIMARY KEY," + KEY_CATEGORY_CATEGORYID
				+ " TEXT," + KEY_CATEGORY_NAME + " TEXT," + KEY_CATEGORY_IMAGE + " TEXT,"
				+ KEY_CATEGORY_CREATED_AT + " TEXT" + ")";
		db.execSQL(CREATE_TABLE_BOOKS);
		db.execSQL(CREATE_TABLE_CATEGORIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the tables rather than migrating them, so stored books and categories are lost on
		// upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
		onCreate(db);
	}

	public void deleteAllBooks() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Empties the table but keeps its schema.
		db.execSQL("delete from " + TABLE_BOOKS);
		db.close();
	}
	public void deleteAllCategories() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + TABLE_CATEGORIES);
		db.close();
	}

	public void remove(String dob) {
		this.getWritableDatabase();
	}
	  /**
	   * The category image address travels in the BookUrl field of Constants. The created-at value
	   * is not written, so that column stays null for inserted categories.
	   */
	  public void addCategory(Constants contact) {
	        SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues values = new ContentValues();
	        values.put(KEY_CATEGORY_NAME, contact.getCategoryName());
	        values.put(KEY_CATEGORY_CATEGORYID, contact.getCategoriId());
	        values.put(KEY_CATEGORY_IMAGE, contact.getBookUrl());
	        db.insert(TABLE_CATEGORIES, null, values);
	        db.close();
	    }
	  public ArrayList<Constants> getAllCategory() {
	        ArrayList<Constants> contactList = new ArrayList<Constants>();
	        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES;
	        SQLiteDatabase dbs = this.getWritableDatabase();
	        Cursor cursor = dbs.rawQuery(selectQuery, null);
	        if (cursor.moveToFirst()) {
	            do {
	                // Maps category columns 1, 2, 4 and 3 to the constructor's id, name,
	                // created_at and image. For example, the row (7, '12', 'Hadith', 'img', null)
	                // gives CategoriId '12', CategoryName 'Hadith' and BookUrl 'img'.
	                Constants contact = new Constants(cursor.getString(1),
	                        cursor.getString(2), cursor.getString(4), cursor.getString(3));
	                contactList.add(contact);
	                // Dumps every row on each iteration; the helper restores the cursor position,
	                // so the loop is unaffected.
	                Log.v("Cursor Object", DatabaseUtils.dumpCursorToString(cursor));	            } while (cursor.moveToNext());
	        }
	        return contactList;
	    }

	/**
	 * The book image address comes from getFlag, and createdat is not written.
	 */
	public void addBook(Constants contact) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_BOOK_CATEGORY_ID, contact.getCategoriId());
		values.put(KEY_BOOK_NAME, contact.getName());
		values.put(KEY_BOOK_AUTHOR, contact.getAuthor());		
		values.put(KEY_BOOK_URL, contact.getBookUrl());
		values.put(KEY_BOOK_IMAGE, contact.getFlag());
		values.put(KEY_BOOK_LANGUAGE, contact.getLanguage());
		db.insert(TABLE_BOOKS, null, values);
		db.close();
	}

	public ArrayList<Constants> getAllBooks(String language) {
		ArrayList<Constants> contactList = new ArrayList<Constants>();
		// The filter value is bound through the ? placeholder instead of being concatenated into
		// the SQL.
		String selectQuery = "SELECT  * FROM " + TABLE_BOOKS+ " WHERE "+KEY_BOOK_LANGUAGE+ "=?";
		SQLiteDatabase dbs = this.getWritableDatabase();
		// String.valueOf turns a null language into the text "null", so a null argument matches
		// only rows holding that text.
		Cursor cursor = dbs.rawQuery(selectQuery, new String[] { String.valueOf(language) });
		if (cursor.moveToFirst()) {
			do {
				// Column 7 (createdat) feeds created_at and column 6 (language) feeds
				// language_code, following the constructor's parameter order rather than the
				// table's column order.
				Constants contact = new Constants(
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),cursor.getString(5),cursor.getString(7),cursor.getString(6));
				contactList.add(contact);
				Log.v("Cursor Object", DatabaseUtils.dumpCursorToString(cursor));
			} while (cursor.moveToNext());
		}
		return contactList;
	}
	public ArrayList<Constants> getAllBooksAgainstCategory(String cateid) {
		ArrayList<Constants> contactList = new ArrayList<Constants>();
		String selectQuery = "SELECT  * FROM " + TABLE_BOOKS+ " WHERE "+KEY_BOOK_CATEGORY_ID+ "=?";
		SQLiteDatabase dbs = this.getWritableDatabase();
		Cursor cursor = dbs.rawQuery(selectQuery, new String[] { String.valueOf(cateid) });
		if (cursor.moveToFirst()) {
			do {
				// Uses the same mapping as getAllBooks, except that created_at is passed as null.
				Constants contact = new Constants(
						cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4),cursor.getString(5),null,cursor.getString(6));
				contactList.add(contact);
				Log.v("Cursor Object", DatabaseUtils.dumpCursorToString(cursor));
			} while (cursor.moveToNext());
		}
		return contactList;
	}
	/**
	 * Looks up one book by its id column and returns its category id, or the text NOT EXIST when
	 * no row matches.
	 */
	public String getBookCategoryId(String bookId)
    {

        SQLiteDatabase db=this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_BOOKS, null, KEY_ID_BOOK + "=?", new String[]{bookId}, null, null, null);

        if (cursor.getCount()<1) // no matching row

            {
            cursor.close();
            return "NOT EXIST";
        }
        cursor.moveToFirst();
        // Reads by column name, so this lookup does not depend on column order.
        String categoryId= cursor.getString(cursor.getColumnIndex(KEY_BOOK_CATEGORY_ID));

        cursor.close();

        return categoryId;

    }

}
