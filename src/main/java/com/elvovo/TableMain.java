/*
 * Keeps a local SQLite database of messages, goods, news, basket rows, sublists, schools,
 * bookmarks and likes, and maps each table to and from plain record objects. open() must run
 * before any read or write method, because those methods use the db_write and db_read handles it
 * sets. Every add method copies an object's fields into ContentValues and inserts one row. Every
 * search method appends a raw SQL condition to a fixed select, rebuilds objects by column position
 * and, for some tables, decodes a cached image from C.PATH. Any schema version change drops all
 * tables and also clears the user profile held in C, in the "setting" preferences and in the icon
 * file.
 */
package com.elvovo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TableMain extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "main";
	/**
	 * Raising this value makes the helper call onUpgrade on existing installs, which wipes every
	 * table and the stored user profile rather than migrating them.
	 */
	private static final int DATABASE_VERSION = 12;

	private final Context context;

	/**
	 * Both handles stay null until open() runs, so any query or insert called earlier throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db_write;
	private SQLiteDatabase db_read;

	TableMain(Context con) {
		super(con, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = con;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The helper runs this only when the database file does not exist yet, and reCreate runs
		// it again after dropping the tables. A "kindex integer primary key" column aliases the
		// rowid, so an insert without kindex gets the next free id. The not null text columns make
		// an insert fail when the matching field is null, and SQLiteDatabase.insert then returns
		// -1 instead of throwing.
		db.execSQL("create table message (kindex integer primary key, status integer, des text not null, image text not null, cdate text not null)");
		db.execSQL("create table good (kindex integer primary key, sell_limit integer, sort_index integer, discount real, box text not null, sell_count integer, name text not null, d1 text not null, d2 text not null, d3 text not null, d4 text not null, d5 text not null, d6 text not null, d7 text not null, d8 text not null, d9 text not null, sublist_index integer, price integer, dcount integer, des text not null, like_count integer, end_cdate text not null, comment_count integer, store integer, brand text not null, discount_cdate real)");
		db.execSQL("create table news (kindex integer primary key, note text not null, des text not null, d1 text not null, d2 text not null, d3 text not null, d4 text not null, d5 text not null, d6 text not null, d7 text not null, d8 text not null, d9 text not null, smalldes text not null, kind text not null)");
		db.execSQL("create table basket (kindex integer primary key, code integer, school_index integer, school_num integer, status integer, good_index integer, price integer, dcount real, cdate text not null, des text not null)");
		db.execSQL("create table sublist (kindex integer primary key, image text not null, sort_index integer, name text not null)");
		db.execSQL("create table school (kindex integer primary key, name text not null, class_count integer, des text not null)");
		db.execSQL("create table user_bookmark (kindex integer primary key autoincrement, good_index integer)");
		db.execSQL("create table user_like (kindex integer primary key autoincrement, good_index integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so every upgrade path wipes the data the same
		// way, whatever the starting version.
		reCreate(db);
	}

	private void reCreate(SQLiteDatabase db) {
		// "if exists" keeps each drop from failing when a table is absent. With no foreign keys
		// between the tables, the order of the drops does not matter.
		db.execSQL("drop table if exists message");
		db.execSQL("drop table if exists good");
		db.execSQL("drop table if exists news");
		db.execSQL("drop table if exists basket");
		db.execSQL("drop table if exists sublist");
		db.execSQL("drop table if exists school");
		db.execSQL("drop table if exists user_bookmark");
		db.execSQL("drop table if exists user_like");

		// Recreating right after the drops leaves empty tables in the current schema inside the
		// same upgrade.
		onCreate(db);

		// The in-memory profile is cleared together with the tables, so the running app does not
		// keep values that no longer match the wiped data.
		C.password_code = "";
		C.mobile = "";
		C.name = "";
		C.sheba = "";
		C.location = "";
		C.code = "";
		C.used_code = "";
		C.birth_date = "";
		C.credit = 0;

		// The cleared values are also written to the "setting" preferences so they are not loaded
		// back on the next start. apply() writes them to disk in the background.
		SharedPreferences sharedPrefs = context
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

		prefsEditor.putString("password_code", C.password_code);
		prefsEditor.putString("mobile", C.mobile);
		prefsEditor.putString("name", C.name);
		prefsEditor.putString("sheba", C.sheba);
		prefsEditor.putString("location", C.location);
		prefsEditor.putString("code", C.code);
		prefsEditor.putString("used_code", C.used_code);
		prefsEditor.putString("birth_date", C.birth_date);
		prefsEditor.putInt("credit", C.credit);
		prefsEditor.apply();

		// The cached user icon under C.PATH belongs to the profile and is removed with it. The
		// result of delete is not checked.
		File file = new File(C.PATH + "/user_icon.jpg");

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * The first getWritableDatabase call is where the helper runs onCreate or onUpgrade. When the
	 * database can be opened for writing, getReadableDatabase returns that same cached instance.
	 */
	public void open() {
		db_write = this.getWritableDatabase();
		db_read = this.getReadableDatabase();
	}

	@Override
	public void close() {
		// This throws NullPointerException if open() was never called.
		db_write.close();
		db_read.close();
	}

	/**
	 * The statement runs on the write handle and returns nothing, so this suits update, delete or
	 * insert statements, not selects.
	 */
	void runSql(String sql) {
		db_write.execSQL(sql);
	}

	/**
	 * condition is appended after the table name as raw SQL, so it must be empty or start with a clause
	 * such as "where". An empty condition counts every row. The count comes from the number of rows the
	 * query returns.
	 */
	int takeCount(String table_name, String condition) {
		int count;
		Cursor cursor = db_read.rawQuery("select kindex from " + table_name
				+ " " + condition, null);
		// getCount walks the whole result set. Selecting only kindex keeps each row small. For
		// example, a condition "where status = 0" matching three rows returns 3.
		count = cursor.getCount();
		cursor.close();

		return count;
	}

	//--BOOKMARK----------------------------------------------------------------------------------------------------------------------
	void addBookmark(Bookmark bookmark) {
		// Only good_index is stored and kindex comes from autoincrement. Nothing checks for an
		// existing row, so the same good can be bookmarked more than once.
		ContentValues cv = new ContentValues();

		cv.put("good_index", bookmark.good_index);

		db_write.insert("user_bookmark", null, cv);
	}

	/**
	 * condition is appended to the query as given, and an empty string returns every bookmark. If
	 * reading a row throws, the error is logged and the rows read so far are returned.
	 */
	List<Bookmark> searchBookmark(String condition) {
		List<Bookmark> bookmark_list = new ArrayList<>();
		Bookmark bookmark;
		Cursor cursor = db_read.rawQuery(
				"select good_index from user_bookmark " + condition, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					bookmark = new Bookmark();
					// The select has only good_index, so it sits at column 0.
					bookmark.good_index = cursor.getInt(0);

					bookmark_list.add(bookmark);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return bookmark_list;
	}
	//--END BOOKMARK------------------------------------------------------------------------------------------------------------------

	//--LIKE--------------------------------------------------------------------------------------------------------------------------
	void addLike(Like like) {
		ContentValues cv = new ContentValues();

		// Like bookmarks, likes are stored one row per call with no duplicate check. The kindex
		// comes from autoincrement.
		cv.put("good_index", like.good_index);

		db_write.insert("user_like", null, cv);
	}
	//--END LIKE----------------------------------------------------------------------------------------------------------------------

	//--SUBLIST-----------------------------------------------------------------------------------------------------------------------
	void addSublist(Sublist sublist) {
		ContentValues cv = new ContentValues();

		// A kindex of 0 means the object has no id, so the column is left out and SQLite assigns
		// one. A nonzero kindex that already exists breaks the primary key, and the insert returns
		// -1 without adding the row.
		if (sublist.kindex != 0) {
			cv.put("kindex", sublist.kindex);
		}
		cv.put("name", sublist.name);
		cv.put("sort_index", sublist.sort_index);
		cv.put("image", sublist.image);

		db_write.insert("sublist", null, cv);
	}

	/**
	 * condition is appended as raw SQL and an empty string returns every row. The cursor columns
	 * follow the select list order, not the table's. If reading a row throws, the error is logged
	 * and the rows read so far are returned. When with_icon is true, the image name is prefixed
	 * with "sublist_" under C.PATH. For example, the image "a.png" loads C.PATH +
	 * "/sublist_a.png".
	 */
	List<Sublist> searchSublist(String condition, boolean with_icon) {
		List<Sublist> sublist_list = new ArrayList<>();
		Sublist sublist;
		Cursor cursor = db_read
				.rawQuery(
						"select kindex, sort_index, name, image from sublist "
								+ condition, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					sublist = new Sublist();
					sublist.kindex = cursor.getInt(0);
					sublist.sort_index = cursor.getInt(1);
					sublist.name = cursor.getString(2);
					sublist.image = cursor.getString(3);

					// Because image is declared not null, length() is reached on a string. An
					// empty name or a missing file leaves icon unset.
					if (with_icon && sublist.image.length() > 0) {
						File file = new File(C.PATH + "/sublist_" + sublist.image);

						if (file.exists()) {
							sublist.icon = BitmapFactory.decodeFile(file.getAbsolutePath());
						}
					}

					sublist_list.add(sublist);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return sublist_list;
	}
	//--END SUBLIST-------------------------------------------------------------------------------------------------------------------

	//--SCHOOL------------------------------------------------------------------------------------------------------------------------
	void addSchool(School school) {
		ContentValues cv = new ContentValues();

		// The kindex rule is the same as in addSublist: 0 lets SQLite pick the id and any other
		// value is kept as given.
		if (school.kindex != 0) {
			cv.put("kindex", school.kindex);
		}
		cv.put("des", school.des);
		cv.put("class_count", school.class_count);
		cv.put("name", school.name);

		db_write.insert("school", null, cv);
	}

	List<School> searchSchool(String condition) {
		List<School> school_list = new ArrayList<>();
		School school;
		Cursor cursor = db_read.rawQuery(
				"select kindex, class_count, des, name from school " + condition,
				null);

		try {
			if (cursor.moveToFirst()) {
				do {
					school = new School();
					// The indices follow the select order kindex, class_count, des, name.
					// Reordering that select means renumbering these reads.
					school.kindex = cursor.getInt(0);
					school.class_count = cursor.getInt(1);
					school.des = cursor.getString(2);
					school.name = cursor.getString(3);

					school_list.add(school);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return school_list;
	}
	//--END SCHOOL--------------------------------------------------------------------------------------------------------------------

	//--GOOD--------------------------------------------------------------------------------------------------------------------------
	void addGood(Good good) {
		ContentValues cv = new ContentValues();

		// A kindex of 0 is left out so SQLite assigns one. The name, d1 to d9, des, end_cdate,
		// brand and box fields must be non-null, or the insert returns -1 and no row is added.
		if (good.kindex != 0) {
			cv.put("kindex", good.kindex);
		}
		cv.put("name", good.name);
		cv.put("d1", good.d1);
		cv.put("d2", good.d2);
		cv.put("d3", good.d3);
		cv.put("d4", good.d4);
		cv.put("d5", good.d5);
		cv.put("d6", good.d6);
		cv.put("d7", good.d7);
		cv.put("d8", good.d8);
		cv.put("d9", good.d9);
		cv.put("des", good.des);
		cv.put("like_count", good.like_count);
		cv.put("sublist_index", good.sublist_index);
		cv.put("price", good.price);
		cv.put("end_cdate", good.end_cdate);
		cv.put("comment_count", good.comment_count);
		cv.put("store", good.store);
		cv.put("dcount", good.dcount);
		cv.put("brand", good.brand);
		cv.put("discount_cdate", good.discount_cdate);
		cv.put("sell_count", good.sell_count);
		cv.put("sort_index", good.sort_index);
		cv.put("sell_limit", good.sell_limit);
		cv.put("box", good.box);
		cv.put("discount", good.discount);

		db_write.insert("good", null, cv);
	}

	/**
	 * The condition, the partial result on error and the icon loading work as in searchSublist.
	 * Here the icon file name is d1 with the prefix "good_", so d1 "x.jpg" loads C.PATH +
	 * "/good_x.jpg".
	 */
	List<Good> searchGood(String condition, boolean with_icon) {
		List<Good> good_list = new ArrayList<>();
		Good good;
		Cursor cursor = db_read
				.rawQuery(
						"select kindex, name, des, d1, d2, d3, d4, d5, d6, d7, d8, d9, discount_cdate, sublist_index, price, like_count, end_cdate, comment_count, store, brand, sell_count, sort_index, box, discount, sell_limit, dcount from good "
								+ condition, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					good = new Good();
					good.kindex = cursor.getInt(0);
					good.name = cursor.getString(1);
					good.des = cursor.getString(2);
					good.d1 = cursor.getString(3);
					good.d2 = cursor.getString(4);
					good.d3 = cursor.getString(5);
					good.d4 = cursor.getString(6);
					good.d5 = cursor.getString(7);
					good.d6 = cursor.getString(8);
					good.d7 = cursor.getString(9);
					good.d8 = cursor.getString(10);
					good.d9 = cursor.getString(11);
					// discount_cdate and discount are real columns, so they are read with
					// getDouble. Reading them with getInt would drop the fraction.
					good.discount_cdate = cursor.getDouble(12);
					good.sublist_index = cursor.getInt(13);
					good.price = cursor.getInt(14);
					good.like_count = cursor.getInt(15);
					good.end_cdate = cursor.getString(16);
					good.comment_count = cursor.getInt(17);
					good.store = cursor.getInt(18);
					good.brand = cursor.getString(19);
					good.sell_count = cursor.getInt(20);
					good.sort_index = cursor.getInt(21);
					good.box = cursor.getString(22);
					good.discount = cursor.getDouble(23);
					good.sell_limit = cursor.getInt(24);
					// In the good table dcount is an integer column, unlike basket.dcount, which
					// is real.
					good.dcount = cursor.getInt(25);

					if (with_icon && good.d1.length() > 0) {
						File file = new File(C.PATH + "/good_" + good.d1);

						if (file.exists()) {
							good.icon = BitmapFactory.decodeFile(file.getAbsolutePath());
						}
					}

					good_list.add(good);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return good_list;
	}
	//--END GOOD----------------------------------------------------------------------------------------------------------------------

	//--BASKET------------------------------------------------------------------------------------------------------------------------
	void addBasket(Basket basket) {
		ContentValues cv = new ContentValues();

		// A kindex of 0 is left out so SQLite assigns one. cdate and des must be non-null for the
		// insert to succeed.
		if (basket.kindex != 0) {
			cv.put("kindex", basket.kindex);
		}
		cv.put("cdate", basket.cdate);
		cv.put("des", basket.des);
		cv.put("school_index", basket.school_index);
		cv.put("school_num", basket.school_num);
		cv.put("price", basket.price);
		cv.put("status", basket.status);
		cv.put("good_index", basket.good_index);
		cv.put("dcount", basket.dcount);
		cv.put("code", basket.code);

		db_write.insert("basket", null, cv);
	}

	List<Basket> searchBasket(String condition) {
		List<Basket> basket_list = new ArrayList<>();
		Basket basket;
		Cursor cursor = db_read
				.rawQuery(
						"select kindex, cdate, des, school_index, school_num, status, good_index, price, dcount, code from basket "
								+ condition, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					basket = new Basket();
					basket.kindex = cursor.getInt(0);
					basket.cdate = cursor.getString(1);
					basket.des = cursor.getString(2);
					basket.school_index = cursor.getInt(3);
					basket.school_num = cursor.getInt(4);
					basket.status = cursor.getInt(5);
					basket.good_index = cursor.getInt(6);
					basket.price = cursor.getInt(7);
					// The basket dcount column is real, so it is read as a double here, while the
					// good table keeps dcount as an integer.
					basket.dcount = cursor.getDouble(8);
					basket.code = cursor.getInt(9);

					basket_list.add(basket);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return basket_list;
	}
	//--END BASKET--------------------------------------------------------------------------------------------------------------------

	//--NEWS--------------------------------------------------------------------------------------------------------------------------
	void addNews(News news) {
		ContentValues cv = new ContentValues();

		// The kindex rule matches the other add methods. note, des, d1 to d9, smalldes and kind
		// are not null columns and must all be set for the insert to succeed.
		if (news.kindex != 0) {
			cv.put("kindex", news.kindex);
		}
		cv.put("note", news.note);
		cv.put("des", news.des);
		cv.put("d1", news.d1);
		cv.put("d2", news.d2);
		cv.put("d3", news.d3);
		cv.put("d4", news.d4);
		cv.put("d5", news.d5);
		cv.put("d6", news.d6);
		cv.put("d7", news.d7);
		cv.put("d8", news.d8);
		cv.put("d9", news.d9);
		cv.put("smalldes", news.smalldes);
		cv.put("kind", news.kind);

		db_write.insert("news", null, cv);
	}

	List<News> searchNews(String condition) {
		List<News> news_list = new ArrayList<>();
		News news;
		Cursor cursor = db_read
				.rawQuery(
						"select kindex, note, des, d1, d2, d3, d4, d5, d6, d7, d8, d9, smalldes, kind from news "
								+ condition, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					news = new News();
					// Positions 0 to 13 follow the select list, so adding a column to the select
					// means shifting every later index.
					news.kindex = cursor.getInt(0);
					news.note = cursor.getString(1);
					news.des = cursor.getString(2);
					news.d1 = cursor.getString(3);
					news.d2 = cursor.getString(4);
					news.d3 = cursor.getString(5);
					news.d4 = cursor.getString(6);
					news.d5 = cursor.getString(7);
					news.d6 = cursor.getString(8);
					news.d7 = cursor.getString(9);
					news.d8 = cursor.getString(10);
					news.d9 = cursor.getString(11);
					news.smalldes = cursor.getString(12);
					news.kind = cursor.getString(13);

					news_list.add(news);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return news_list;
	}
	//--END NEWS----------------------------------------------------------------------------------------------------------------------

	//--MESSAGE-----------------------------------------------------------------------------------------------------------------------
	void addMessage(Message message) {
		ContentValues cv = new ContentValues();

		// A kindex of 0 lets SQLite assign the id. des, cdate and image must be non-null, and an
		// empty image string is allowed.
		if (message.kindex != 0) {
			cv.put("kindex", message.kindex);
		}
		cv.put("des", message.des);
		cv.put("cdate", message.cdate);
		cv.put("status", message.status);
		cv.put("image", message.image);

		db_write.insert("message", null, cv);
	}

	List<Message> searchMessage(String condition, boolean with_icon) {
		List<Message> message_list = new ArrayList<>();
		Message message;
		// The condition and the partial result on error work as in the other search methods. Here
		// a decoded image goes into the bitmap field rather than icon.
		Cursor cursor = db_read.rawQuery("select kindex, des, cdate, status, image from message " + condition, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					message = new Message();
					message.kindex = cursor.getInt(0);
					message.des = cursor.getString(1);
					message.cdate = cursor.getString(2);
					message.status = cursor.getInt(3);
					message.image = cursor.getString(4);

					// Only a non-empty image name whose file "message_" + image exists under
					// C.PATH is decoded. Otherwise bitmap stays unset.
					if (with_icon && (message.image.length() != 0)) {
						File file = new File(C.PATH + "/message_" + message.image);

						if (file.exists()) {
							message.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						}
					}

					message_list.add(message);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("message", "error", e);
		}
		cursor.close();

		return message_list;
	}
	//--END MESSAGE-------------------------------------------------------------------------------------------------------------------
}
