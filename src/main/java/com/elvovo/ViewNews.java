/*
 * Shows one news item chosen by the "kindex" intent extra: it reads the item from the local news
 * table and renders its heading, its text and a strip of images. When the network is up, onCreate
 * starts GetNewsTask, which fetches the item from the server and replaces the stored row; on
 * success it calls showNews again, so the cached version shown first gets refreshed. showNews
 * starts a DownloadImageTask for each image file that is missing on disk. Both tasks share the db
 * handle and the context field, and onDestroy nulls context so that late task callbacks stop
 * before they touch views.
 */
package com.elvovo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class ViewNews extends AppCompatActivity
{
	/**
	 * Cleared in onDestroy; the tasks test it for null to detect that the activity is gone.
	 */
	private Context context = ViewNews.this;
	private TableMain db;

	private GetNewsTask            news     = null;
	/**
	 * Holds only the most recently started image download, so onDestroy cancels that one and not
	 * earlier downloads from the same showNews pass.
	 */
	private DownloadImageTask      download = null;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		db = new TableMain(context);

		db.open();
		final int kindex = getIntent().getIntExtra("kindex", 0);

		setContentView(R.layout.view_news);

		if (Func.isNetworkAvailable(context))
		{
			news = new GetNewsTask(kindex);
			news.execute(0);
		}

		// Runs whether or not the fetch started, so cached content appears at once; GetNewsTask
		// renders again when it succeeds.
		showNews(kindex);

		Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)), Func.getTypeface(context));
	}

	@Override public void onDestroy()
	{
		if (news != null)
			news.cancel(true);
		if (download != null)
			download.cancel(true);

		// closed in AsyncTask's serial queue, once the tasks before it are done with db
		AsyncTask.execute(db::close);

		context = null;
		super.onDestroy();
	}

	@Override public void onResume()
	{
		// Counts basket rows with status '0' for the header badge, refreshed each time the screen
		// returns to the front.
		int basket_count = db.takeCount("basket", "where (status='0')");
		((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
		super.onResume();
	}

	public void onClick(View view)
	{
		if (view.getId() == R.id.lin_back)
			onBackPressed();

		if (view.getId() == R.id.lin_bookmark)
		{
			Intent intent = new Intent(context, ListGood.class);
			intent.putExtra("action", "bookmark");
			startActivity(intent);
		}

		if (view.getId() == R.id.lin_search)
		{
			Intent intent = new Intent(context, ListGood.class);
			intent.putExtra("action", "search");
			startActivity(intent);
		}

		if (view.getId() == R.id.lin_basket)
			startActivity(new Intent(context, ViewBasket.class));

		if (view.getId() == R.id.lin_home)
			startActivity(new Intent(context, Main.class));

		if (view.getId() == R.id.lin_end_cdate)
		{
			Intent intent = new Intent(context, ListGood.class);
			intent.putExtra("action", "end_cdate");
			startActivity(intent);
		}
	}

	private class GetNewsTask extends AsyncTask<Integer, Integer, Boolean>
	{
		private final int kindex;

		GetNewsTask(int kindex)
		{
			this.kindex = kindex;
		}

		@Override protected void onPreExecute()
		{
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		/**
		 * The reply is split on "~": field 0 must be "news", then fields 1 to 14 fill note, des,
		 * d1, smalldes, kind, d2 to d9 and kindex. An empty or different reply returns false and
		 * leaves the stored row as it was.
		 */
		@Override protected Boolean doInBackground(Integer... params)
		{
			FormBody.Builder form = new FormBody.Builder();

			form.add("action", "news");
			form.add("kindex", String.valueOf(kindex));

			String result = Func.sendData(form.build());

			if (result.length() > 0)
			{
				String[] arr = result.split("~");
				if (arr[0].equals("news"))
				{
					// Deleting before adding keeps one row per kindex, which showNews relies on
					// when it takes element 0.
					db.runSql("delete from news where (kindex='" + kindex + "')");
					News news = new News();

					news.note = arr[1];
					news.des = arr[2];
					news.d1 = arr[3];
					news.smalldes = arr[4];
					news.kind = arr[5];
					news.d2 = arr[6];
					news.d3 = arr[7];
					news.d4 = arr[8];
					news.d5 = arr[9];
					news.d6 = arr[10];
					news.d7 = arr[11];
					news.d8 = arr[12];
					news.d9 = arr[13];
					news.kindex = Integer.parseInt(arr[14]);
					// Each "::" in the description becomes a line break, so "a::b" shows as two
					// lines.
					news.des = news.des.replace("::", "\n");
					db.addNews(news);

					return true;
				}
			}

			return false;
		}

		@Override protected void onPostExecute(Boolean result)
		{
			// After onDestroy the views must not be touched.
			if (context == null)
				return;
			findViewById(R.id.progress).setVisibility(View.GONE);
			if (result)
				showNews(kindex);
		}
	}

	private void showNews(final int kindex)
	{
		// With no stored row, a blank News is rendered; des and d1 to d9 are dereferenced below,
		// so they must not be null.
		News news = new News();

		if (db.takeCount("news", "where (kindex='" + kindex + "')") > 0)
		{
			news = db.searchNews("where (kindex='" + kindex + "')").get(0);
		}

		// Drops the placeholder lines "image1\n" to "image9\n" from the text, since the images go
		// in the separate strip.
		for (int i = 1; i <= 9; i++)
			news.des = news.des.replace("image" + i + "\n", "");


		((TextView) findViewById(R.id.txt_header)).setText(news.note);
		((TextView) findViewById(R.id.txt_des)).setText(news.des);
		LinearLayout lin_image = findViewById(R.id.lin_image);
		lin_image.removeAllViews();
		// Keeps the order d1 to d9 and skips empty names, which mean no image.
		final List<String> images = new ArrayList<>(0);
		if (news.d1.length() > 0)
			images.add(news.d1);
		if (news.d2.length() > 0)
			images.add(news.d2);
		if (news.d3.length() > 0)
			images.add(news.d3);
		if (news.d4.length() > 0)
			images.add(news.d4);
		if (news.d5.length() > 0)
			images.add(news.d5);
		if (news.d6.length() > 0)
			images.add(news.d6);
		if (news.d7.length() > 0)
			images.add(news.d7);
		if (news.d8.length() > 0)
			images.add(news.d8);
		if (news.d9.length() > 0)
			images.add(news.d9);

		for (int i = 0; i < images.size(); i++)
		{
			final View layout = getLayoutInflater().inflate(R.layout.image, lin_image, false);
			// Cached images use the "news_" prefix, so the name "a.jpg" maps to C.PATH +
			// "/news_a.jpg".
			final File pic = new File(C.PATH + "/news_" + images.get(i));

			// A name that resolves outside the folder, for example one containing "../", gets no
			// view at all.
			if (!isInImageFolder(pic))
				continue;

			if (!pic.exists())
			{
				// Offline, the view is still added, just without a bitmap; a download sets it
				// later when it finishes.
				if (Func.isNetworkAvailable(context))
				{
					download = new DownloadImageTask(layout.findViewById(R.id.imageview_icon), images.get(i));
					download.execute(0);
				}
			}
			else if (pic.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(pic.getAbsolutePath());
				bitmap = Func.getRoundedCornerBitmap(bitmap, Func.dipToPixels(context, 4.0F));

				((ImageView) layout.findViewById(R.id.imageview_icon)).setImageBitmap(bitmap);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every image after the first gets an 8dp top gap.
			if (i > 0)
				params.setMargins(0, Func.dipToPixels(context, 8.0F), 0, 0);
			layout.setLayoutParams(params);
			lin_image.addView(layout);
		}
	}

	private static boolean isInImageFolder(File file)
	{
		try
		{
			// Takes the canonical parent of the "news_" prefix path. For a base of "/data/x",
			// "/data/x/news_a.jpg" passes, but "/data/xy/news_a.jpg" fails because of the added
			// separator. A missing parent or an IOException rejects the file.
			String base = new File(C.PATH + "/news_").getCanonicalFile().getParent();
			if (base == null)
				return false;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private class DownloadImageTask extends AsyncTask<Integer, Integer, Bitmap>
	{
		private final ImageView im;
		private final String imageName;

		DownloadImageTask(ImageView im, String imageName)
		{
			this.im = im;
			this.imageName = imageName;
		}

		@Override protected Bitmap doInBackground(Integer... params)
		{
			final File pic = new File(C.PATH + "/news_" + imageName);
			// The task builds its own path from the name, so it repeats the folder check.
			if (!isInImageFolder(pic))
				return null;
			Func.downloadFile("http://www.shop.example/images/news/" + imageName, pic.getAbsolutePath());

			// dipToPixels needs the context, so the task gives up if the activity was destroyed
			// during the download.
			if (context == null)
				return null;

			Bitmap bitmap = BitmapFactory.decodeFile(pic.getAbsolutePath());
			return Func.getRoundedCornerBitmap(bitmap, Func.dipToPixels(context, 4.0F));
		}

		@Override protected void onPostExecute(Bitmap result)
		{
			if (context == null)
				return;
			// A null result, from a rejected name or a destroyed activity, leaves the view without
			// an image.
			if (result != null)
			{
				im.setImageBitmap(result);
				im.setVisibility(View.VISIBLE);
			}
		}
	}
}
