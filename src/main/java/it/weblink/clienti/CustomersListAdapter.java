/*
 * Shows customer rows from the local customers database in a list, querying again each time a
 * search value is set. A caller sets the search field, then the search value. setResearchValue
 * runs getCustomers, which builds a LIKE filter on that field, replaces the open cursor and
 * database, and calls notifyDataSetChanged so getView reads the new rows by position. The adapter
 * owns the cursor and its DataBaseHelper and keeps both open until the next search replaces them.
 */
package it.weblink.clienti;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.weblink.dbmanager.DataBaseHelper;
import it.weblink.uppordinilibreria.R;

public class CustomersListAdapter extends BaseAdapter {

    /**
     * Null until the first search; getCount and getView read it directly.
     */
    public Cursor customersCursor;
    private String researchField;
    private String researchValue;
    private Context ctx;
    private DataBaseHelper dbHelper;

    public CustomersListAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public int getCount() {
        int number = 0;
        try {
            // Before any search the cursor is null, and the catch turns that into a count of 0
            // instead of an error.
            number = customersCursor.getCount();
        } catch (Exception e) {
        }
        return number;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.customers_list_row, null);
            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.customerCode);
            holder.customerName = (TextView) convertView.findViewById(R.id.CustomerName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are read by list position, so the cursor is moved before each read; Code and
        // FirmName must be columns of the result.
        customersCursor.moveToPosition(position);
        holder.code.setText(customersCursor.getString(customersCursor.getColumnIndex("Code")));
        holder.customerName.setText(customersCursor.getString(customersCursor.getColumnIndex("FirmName")));

        return convertView;
    }

    public void setResearchField(String field) {
        researchField = field;
    }

    public void setResearchValue(String value) {
        researchValue = value;
        // The search runs here with the field already stored, so setResearchField has to be called
        // before this.
        getCustomers();
    }

    private void getCustomers() {

        String where;
        // The value "*" drops the filter and returns every row. Any other value matches anywhere
        // in the field, with single quotes doubled so that L'Arte becomes L''Arte inside the SQL
        // literal.
        if (researchValue.equals("*")) {
            where = null;
        } else {
            where = researchField + " like '%" + researchValue.replaceAll("'", "''") + "%'";
        }

        String[] customersCols = {"*"};
        // The previous search's cursor and database are closed before they are replaced.
        if (customersCursor != null) {
            customersCursor.close();
            dbHelper.close();
        }
        dbHelper = new DataBaseHelper(ctx, "customers");
        dbHelper.open();
        // Results are sorted by the field being searched.
        customersCursor = dbHelper.select("Customers", customersCols, where, null, null, researchField);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView code;
        TextView customerName;
    }
}
