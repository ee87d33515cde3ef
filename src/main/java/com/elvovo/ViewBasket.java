/*
 * Shows the basket rows stored in the local table for one order code and drives the order steps
 * through four background tasks. The code 0 selects the open basket, which has not been submitted
 * yet. Each task posts a form to the server and, on success, changes the local basket table.
 * onCreate draws the local rows at once and, when online, starts BasketTask, which replaces the
 * table from the server and redraws. showBasket redraws the rows and picks the action buttons from
 * the first row's status. The tasks share db, code and the global C fields, and each returns early
 * in onPostExecute once onDestroy has nulled context.
 */
package com.elvovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;

public class ViewBasket extends AppCompatActivity
{
    /**
     * Opened in onCreate and closed in onDestroy; used both by the UI thread and by the tasks'
     * background threads.
     */
    private TableMain db;
    /**
     * Set to null in onDestroy; every task's onPostExecute checks it and skips all UI work once
     * the activity is gone.
     */
    private Context context = this;
    private final Activity activity = this;
    /**
     * These four fields are kept only so onDestroy can cancel them; each holds just the latest
     * task of its kind.
     */
    private DeleteBasketTask delete = null;
    private CancelBasketTask cancel = null;
    private BasketTask basket = null;
    private EndBasketTask end = null;
    /**
     * Order code from the intent; 0 means the open basket (rows whose code is 0), and any other
     * value shows a submitted order with row deletion turned off.
     */
    private int code;
    /**
     * School choice made through the two list pickers and sent by EndBasketTask; the index stays 0
     * until a school is picked, and picking one resets the number to 1.
     */
    private int school_index = 0;
    private int school_num = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db = new TableMain(context);
        db.open();

        // A missing extra gives 0, so the open basket is shown.
        code = getIntent().getIntExtra("code", 0);

        setContentView(R.layout.view_basket);
        // The header shows the order's code number, or the generic basket title for the open
        // basket.
        if (code != 0)
        {
            ((TextView) findViewById(R.id.txt_header)).setText(String.valueOf(code));
        } else
        {
            ((TextView) findViewById(R.id.txt_header)).setText(R.string.basket);
        }

        // The refresh runs only when online; offline, the screen shows whatever rows the local
        // table already holds.
        if (Func.isNetworkAvailable(context))
        {
            basket = new BasketTask(code);
            basket.execute(0);
        }

        // Drawn from local data right away; BasketTask's onPostExecute redraws after it has
        // replaced the table.
        showBasket(code);
        Func.applyTypeface(Func.getParentView(findViewById(R.id.txt_header)), Func.getTypeface(context));
    }

    @Override
    public void onResume()
    {
        // The badge counts status 0 rows across all codes and is recomputed on each resume, so
        // changes made on other screens show up here.
        int basket_count = db.takeCount("basket", "where (status='0')");
        ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // A cancelled task skips onPostExecute, but one already inside doInBackground may still
        // write to db.
        if (delete != null)
        {
            delete.cancel(true);
        }
        if (cancel != null)
        {
            cancel.cancel(true);
        }
        if (basket != null)
        {
            basket.cancel(true);
        }
        if (end != null)
        {
            end.cancel(true);
        }
        // closed in AsyncTask's serial queue, once the tasks before it are done with db
        AsyncTask.execute(db::close);
        // Nulled after the cancels so that any onPostExecute that still runs returns early.
        context = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back first hides the web view, then the picker list, and leaves the screen only when
        // neither is visible.
        if (findViewById(R.id.webview).getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.webview).setVisibility(View.GONE);
        } else
        {
            if (findViewById(R.id.listview).getVisibility() == View.VISIBLE)
            {
                findViewById(R.id.listview).setVisibility(View.GONE);
            } else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Shared click handler for the layout's views; each id check runs independently of the others.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.lin_back)
        {
            onBackPressed();
        }

        if (view.getId() == R.id.btn_end_basket)
        {
            // Submitting needs all three profile fields; if any is empty, the user is sent to
            // Signin with action save_data and nothing is submitted.
            if (C.name.length() == 0 ||
                    C.birth_date.length() == 0 ||
                    C.location.length() == 0)
            {
                C.showToast(activity, getString(R.string.save_data_alert));
                final Intent intent = new Intent(context, Signin.class);
                intent.putExtra("action", "save_data");
                startActivity(intent);
            } else
            {
                if (Func.isNetworkAvailable(context))
                {
                    // Submits with an empty variz; when code is 0, the second part of the server
                    // reply becomes the order's new code.
                    end = new EndBasketTask(code, school_index, school_num, "");
                    end.execute(0);
                } else
                {
                    C.showToast(activity, getString(R.string.no_internet));
                }
            }
        }


        // Only shown for status 1 when credit covers the total; with a nonzero code and an empty
        // variz, the task stores the credit the server returns and marks the rows status 3.
        if (view.getId() == R.id.btn_end_basket_credit)
        {
            if (Func.isNetworkAvailable(context))
            {
                end = new EndBasketTask(code, school_index, school_num, "");
                end.execute(0);
            } else
            {
                C.showToast(activity, getString(R.string.no_internet));
            }
        }

        // The variz value "done" makes the task mark the order's rows status 2 and leaves credit
        // untouched.
        if (view.getId() == R.id.btn_variz)
        {
            if (Func.isNetworkAvailable(context))
            {
                end = new EndBasketTask(code, school_index, school_num, "done");
                end.execute(0);
            } else
            {
                C.showToast(activity, getString(R.string.no_internet));
            }
        }

        if (view.getId() == R.id.btn_add_credit)
        {
            // showBasket stores the shortfall in the tag; for a total of 120000 with credit 50000,
            // the Credit screen receives 70000.
            int price = (int) findViewById(R.id.btn_add_credit).getTag();
            final Intent intent = new Intent(context, Credit.class);
            intent.putExtra("price", price);
            startActivity(intent);
        }

        if (view.getId() == R.id.btn_cancel_basket)
        {
            if (Func.isNetworkAvailable(context))
            {
                cancel = new CancelBasketTask(code);
                cancel.execute(0);
            } else
            {
                C.showToast(activity, getString(R.string.no_internet));
            }
        }

        // Builds the picker from all local schools ordered by kindex; each row's kindex carries
        // the school key back to the click listener.
        if (view.getId() == R.id.btn_school_index)
        {
            final RowAdapter adapter = new RowAdapter(context);
            List<School> school_list = db.searchSchool("order by kindex asc");
            for (int i = 0; i < school_list.size(); i++)
            {
                Row row = new Row();
                School school = school_list.get(i);
                row.name = school.name;
                row.value = school.class_count + " " + getString(R.string.school);
                row.kindex = school.kindex;
                adapter.arr.add(row);
            }
            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    school_index = adapter.arr.get(position).kindex;
                    // Choosing a school resets the class number to 1 and reveals the number
                    // picker.
                    school_num = 1;
                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.btn_school_num).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.btn_school_index)).setText(adapter.arr.get(position).name);
                    ((TextView) findViewById(R.id.btn_school_num)).setText(R.string.school_num);
                }
            });
            findViewById(R.id.listview).setVisibility(View.VISIBLE);
        }

        if (view.getId() == R.id.btn_school_num)
        {
            final RowAdapter adapter = new RowAdapter(context);
            // Uses the first school whose kindex matches; the number button only becomes visible
            // after a school is picked, so school_index is set by then.
            School school = db.searchSchool("where (kindex='" + school_index + "')").get(0);
            // One row per class, numbered from 1; a class_count of 3 gives rows 1, 2 and 3, and
            // the row's kindex becomes school_num.
            for (int i = 0; i < school.class_count; i++)
            {
                Row row = new Row();
                row.name = getString(R.string.school) + " " + (i + 1);
                row.kindex = i + 1;
                adapter.arr.add(row);
            }
            ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
            ((ListView) findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    school_num = adapter.arr.get(position).kindex;
                    findViewById(R.id.listview).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.btn_school_num)).setText(adapter.arr.get(position).name);
                }
            });
            findViewById(R.id.listview).setVisibility(View.VISIBLE);
        }

        if (view.getId() == R.id.lin_bookmark)
        {
            final Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "bookmark");
            startActivity(intent);
        }

        if (view.getId() == R.id.lin_search)
        {
            final Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "search");
            startActivity(intent);
        }

        if (view.getId() == R.id.lin_basket)
        {
            startActivity(new Intent(context, ViewBasket.class));
        }

        if (view.getId() == R.id.lin_home)
        {
            startActivity(new Intent(context, Main.class));
        }

        if (view.getId() == R.id.lin_end_cdate)
        {
            final Intent intent = new Intent(context, ListGood.class);
            intent.putExtra("action", "end_cdate");
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the row list for the given code from the local table, then sets the summary text
     * and the visible buttons. The first row inflated is a header that reuses the item layout with
     * delete hidden. Each item row shows its good, price, count and line sum, and adds the line
     * sum to the total.
     */
    private void showBasket(int code)
    {
        List<Basket> result = db.searchBasket("where (code='" + code + "') order by kindex asc");
        LinearLayout lin_main = findViewById(R.id.lin_main);
        lin_main.removeAllViews();
        int sum_price = 0;
        if (result.size() > 0)
        {
            View layout = getLayoutInflater().inflate(R.layout.basket, lin_main, false);
            Func.applyTypeface(layout, Func.getTypeface(context));
            layout.findViewById(R.id.lin_delete).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.lin_back).setBackgroundResource(R.color.hover);
            lin_main.addView(layout);
        }
        boolean store = false;
        for (int i = 0; i < result.size(); i++)
        {
            final Basket basket = result.get(i);
            View layout = getLayoutInflater().inflate(R.layout.basket, lin_main, false);
            Func.applyTypeface(layout, Func.getTypeface(context));
            ((TextView) layout.findViewById(R.id.txt_num)).setText(String.valueOf(i + 1));
            // When the good is not in the local table, the row keeps a fresh Good, so its name and
            // store flag keep their defaults.
            Good good = new Good();
            if (db.takeCount("good", "where (kindex='" + basket.good_index + "')") > 0)
            {
                good = db.searchGood("where (kindex='" + basket.good_index + "')", false).get(0);
            }
            // A single good with store 1 is enough to offer the school picker for an open basket.
            if (good.store == 1)
            {
                store = true;
            }
            ((TextView) layout.findViewById(R.id.txt_name)).setText(good.name);
            ((TextView) layout.findViewById(R.id.txt_price)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(basket.price));
            ((TextView) layout.findViewById(R.id.txt_dcount)).setText(String.valueOf(basket.dcount));
            // The count is a double and the product is truncated to int; a price of 1000 with a
            // count of 1.333 gives 1333.
            int sum = (int) (basket.price * basket.dcount);
            ((TextView) layout.findViewById(R.id.txt_sum)).setText(NumberFormat.getInstance(Locale.ENGLISH).format(sum));
            sum_price += sum;
            // Rows can be deleted only in the open basket, and each delete is sent to the server
            // before the local row is removed.
            if (code == 0)
            {
                layout.findViewById(R.id.lin_delete).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (Func.isNetworkAvailable(context))
                        {
                            delete = new DeleteBasketTask(basket.kindex);
                            delete.execute(0);
                        } else
                        {
                            C.showToast(activity, getString(R.string.no_internet));
                        }
                    }
                });
            } else
            {
                layout.findViewById(R.id.lin_delete).setVisibility(View.INVISIBLE);
            }
            // Tapping a row opens ListGood for that row's good.
            layout.findViewById(R.id.lin_back).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    final Intent intent = new Intent(context, ListGood.class);
                    intent.putExtra("kindex", basket.good_index);
                    startActivity(intent);
                }
            });
            lin_main.addView(layout);
        }

        // All action buttons are hidden first, and only those that match the first row's status
        // are shown again below.
        findViewById(R.id.btn_school_num).setVisibility(View.GONE);
        findViewById(R.id.btn_school_index).setVisibility(View.GONE);
        findViewById(R.id.btn_end_basket).setVisibility(View.GONE);
        findViewById(R.id.btn_end_basket_credit).setVisibility(View.GONE);
        findViewById(R.id.btn_variz).setVisibility(View.GONE);
        findViewById(R.id.btn_add_credit).setVisibility(View.GONE);
        findViewById(R.id.btn_cancel_basket).setVisibility(View.GONE);
        findViewById(R.id.lin_no_basket).setVisibility(View.GONE);
        findViewById(R.id.txt_sum_price).setVisibility(View.GONE);
        String sum_text = "";
        if (result.size() > 0)
        {
            // Order-level values such as status and school are read from the first row; the tasks
            // update all rows of a code together, so they match across rows.
            Basket basket = result.get(0);
            // Shipping is added when the item total is under the limit; with items at 80000 and a
            // limit of 100000, C.shipment is added to the total and gets its own line.
            if (sum_price < C.shipment_limit)
            {
                sum_price += C.shipment;
                sum_text += getString(R.string.shipment) + ": " +
                        NumberFormat.getInstance(Locale.ENGLISH).format(C.shipment) + " " + C.moni + "\n";
            }
            sum_text += getString(R.string.basket_sum_price) + ": " +
                    NumberFormat.getInstance(Locale.ENGLISH).format(sum_price) + " " + C.moni;
            // The user's credit is listed only for a submitted order (status 1).
            if (C.credit > 0 && basket.status == 1)
            {
                sum_text += "\n";
                sum_text += getString(R.string.credit) + ": " +
                        NumberFormat.getInstance(Locale.ENGLISH).format(C.credit) + " " + C.moni;
            }
            if (basket.school_index != 0)
            {
                School school = db.searchSchool("where (kindex='" + basket.school_index + "')").get(0);
                sum_text += "\n";
                sum_text += getString(R.string.school_index) + ": " + school.name;
                sum_text += "\n";
                sum_text += getString(R.string.school_num) + ": " + basket.school_num;
            }
            ((TextView) findViewById(R.id.txt_sum_price)).setText(sum_text);
            findViewById(R.id.txt_sum_price).setVisibility(View.VISIBLE);
            // Status 0 offers submit, plus the school picker when a store good is present. Status
            // 1 offers transfer and cancel, and either paying by credit or adding the missing
            // credit. Any other status shows only the summary.
            if (basket.status == 0)
            {
                findViewById(R.id.btn_end_basket).setVisibility(View.VISIBLE);
                if (store)
                {
                    findViewById(R.id.btn_school_index).setVisibility(View.VISIBLE);
                }
            } else
            {
                if (basket.status == 1)
                {
                    findViewById(R.id.btn_variz).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_cancel_basket).setVisibility(View.VISIBLE);
                    // Compared against the total including shipping; the tag holds the difference
                    // for the add-credit click.
                    if (C.credit < sum_price)
                    {
                        findViewById(R.id.btn_add_credit).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_add_credit).setTag(sum_price - C.credit);
                    } else
                    {
                        findViewById(R.id.btn_end_basket_credit).setVisibility(View.VISIBLE);
                    }
                }
            }
        } else
        {
            if (result.size() == 0)
            {
                findViewById(R.id.lin_no_basket).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts end_basket with the code, the school choice and the variz flag. A reply of "ok~value"
     * updates the local rows; any other reply leaves them unchanged. The arguments are copied at
     * construction, so later picker changes do not affect a running task. code is not final
     * because submitting the open basket replaces it with the server's new code.
     */
    private class EndBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private int code;
        private int school_index;
        private int school_num;

        private String variz;

        EndBasketTask(int code, int school_index, int school_num, String variz)
        {
            this.variz = variz;
            this.code = code;
            this.school_index = school_index;
            this.school_num = school_num;
        }

        @Override
        protected Boolean doInBackground(Integer... count)
        {
            FormBody.Builder req = new FormBody.Builder()
                    .add("action", "end_basket")
                    .add("password_code", C.password_code)
                    .add("variz", variz)
                    .add("code", String.valueOf(code))
                    .add("school_index", String.valueOf(school_index))
                    .add("school_num", String.valueOf(school_num));
            FormBody requestBody = req.build();
            String result = Func.sendData(requestBody);
            // The reply is split on "~"; part 0 must be "ok", and part 1 carries either the new
            // order code or the remaining credit, depending on the branch.
            String[] parts = result.split("~");
            if (parts[0].equals("ok"))
            {
                // For the open basket, every status 0 row gets the new code, status 1 and the
                // school choice, so those rows leave the open basket together.
                if (code == 0)
                {
                    code = Integer.parseInt(parts[1]);
                    db.runSql("update basket set code='" + code + "',status='1',school_index='" + school_index + "',school_num='" + school_num + "' where (status='0')");
                } else
                {
                    if (code != 0)
                    {
                        // An empty variz means payment by credit: the server returns the remaining
                        // credit and the rows move to status 3.
                        if (!variz.equals("done"))
                        {
                            C.credit = Integer.parseInt(parts[1]);
                            // Stores the credit in the "setting" preferences under "credit" as
                            // well as in C.credit.
                            SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("credit", C.credit);
                            editor.apply();
                            db.runSql("update basket set status='3' where (code='" + code + "')");
                        } else
                        {
                            db.runSql("update basket set status='2' where (code='" + code + "')");
                        }
                    }
                }
                return true;
            } else
            {
                return false;
            }
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (context == null)
            {
                return;
            }

            findViewById(R.id.progress).setVisibility(View.GONE);
            if (success)
            {
                // Reopens the screen for the updated code; after submitting the open basket, this
                // is the newly assigned code, so the submitted order is shown.
                Intent intent = new Intent(context, ViewBasket.class);
                intent.putExtra("code", code);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Posts cancel_basket for one order code. The reply must equal "ok" exactly, with no "~"
     * parts; on success the order's rows are set to status 4, and onPostExecute shows a toast and
     * closes the screen.
     */
    private class CancelBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private final int code;

        CancelBasketTask(int code)
        {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Integer... count)
        {
            FormBody.Builder req = new FormBody.Builder()
                    .add("action", "cancel_basket")
                    .add("password_code", C.password_code)
                    .add("code", String.valueOf(code));
            FormBody requestBody = req.build();
            String result = Func.sendData(requestBody);
            if (result.equals("ok"))
            {
                db.runSql("update basket set status='4' where (code='" + code + "')");
                return true;
            } else
            {
                return false;
            }
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (context == null)
            {
                return;
            }

            findViewById(R.id.progress).setVisibility(View.GONE);
            if (success)
            {
                C.showToast(activity, getString(R.string.basket_canceled));
                finish();
            }
        }
    }

    /**
     * Posts delete_basket for one row's kindex. After an "ok" reply it deletes that row locally,
     * then redraws the list and refreshes the badge count.
     */
    private class DeleteBasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private final int kindex;

        DeleteBasketTask(int kindex)
        {
            this.kindex = kindex;
        }

        @Override
        protected Boolean doInBackground(Integer... count)
        {
            FormBody.Builder req = new FormBody.Builder()
                    .add("action", "delete_basket")
                    .add("password_code", C.password_code)
                    .add("kindex", String.valueOf(kindex));
            FormBody requestBody = req.build();
            String result = Func.sendData(requestBody);
            String[] parts = result.split("~");
            if (parts[0].equals("ok"))
            {
                db.runSql("delete from basket where (kindex='" + kindex + "')");
                return true;
            } else
            {
                return false;
            }
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (context == null)
            {
                return;
            }

            findViewById(R.id.progress).setVisibility(View.GONE);
            if (success)
            {
                // Redraws with the activity's code, which is always 0 here because delete is
                // offered only for the open basket.
                showBasket(code);
                int basket_count = db.takeCount("basket", "where (status='0')");
                ((TextView) findViewById(R.id.txt_basket_count)).setText(String.valueOf(basket_count));
            }
        }
    }

    /**
     * Replaces the whole local basket table with the server's copy. A non-empty reply first
     * deletes every local row; each line is then split on C.SEPARATOR, and only lines tagged
     * "basket" are parsed. Fields are read by position: good, date, description, price, count,
     * status, code, school index, school number and kindex.
     */
    private class BasketTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private final int code;

        BasketTask(int code)
        {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Integer... count)
        {
            FormBody.Builder req = new FormBody.Builder()
                    .add("action", "basket")
                    .add("password_code", C.password_code);
            FormBody requestBody = req.build();
            String result = Func.sendData(requestBody);
            // An empty reply leaves the local table as it is and skips the redraw.
            if (result.length() > 0)
            {
                // Rows of every code are dropped, so orders no longer on the server also disappear
                // locally.
                db.runSql("delete from basket");
                String[] lines = result.split(C.NEWLINE);
                for (String line : lines)
                {
                    String[] str = line.split(C.SEPARATOR);
                    if (str[0].equals("basket"))
                    {
                        Basket basket = new Basket();
                        basket.good_index = Integer.parseInt(str[1]);
                        basket.cdate = str[2];
                        basket.des = str[3];
                        basket.price = Integer.parseInt(str[4]);
                        basket.dcount = Double.parseDouble(str[5]);
                        basket.status = Integer.parseInt(str[6]);
                        basket.code = Integer.parseInt(str[7]);
                        basket.school_index = Integer.parseInt(str[8]);
                        basket.school_num = Integer.parseInt(str[9]);
                        basket.kindex = Integer.parseInt(str[10]);
                        // Any "::" in the description is turned into a line break before the row
                        // is stored.
                        basket.des = basket.des.replace("::", "\n");
                        db.addBasket(basket);
                    }
                }
                return true;
            } else
            {
                return false;
            }
        }

        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            if (context == null)
            {
                return;
            }

            findViewById(R.id.progress).setVisibility(View.GONE);
            if (success)
            {
                // Redraws with the code this task was built with, which is the code the screen was
                // opened for.
                showBasket(code);
            }
        }
    }
}
