/*
 * Lists fixed-price routes with their location and price and lets the user narrow them with a
 * search box. When a route's button is pressed, its id goes to the host activity and the dialog
 * closes. routes is the list the adapter shows, and routesCopy holds the full set taken at
 * construction. Each search rebuilds routes from routesCopy.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.FixedPriceRoute;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FixedRouteDialog extends TaxiDialog{
    private SearchView fixedRouteDialogSearchView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FixedRouteDialogAdapter adapter;

    private List<FixedPriceRoute> routes;
    /**
     * Filled once in the constructor and never changed by filter, so clearing the search always
     * brings every route back.
     */
    private List<FixedPriceRoute> routesCopy = new ArrayList<>();

    FixedRouteDialogListener listener;

    public interface FixedRouteDialogListener {
        void onFixedRouteDialogListenerPositiveClick(int idFixedPriceRouteFromPressedFixedRouteButton);
    }

    public FixedRouteDialog(Context context, int themeResId, Activity activity, List<FixedPriceRoute> fixedPriceRoutes){
        super(context, themeResId, R.layout.dialog_fixed_route, true, TaxiDialog.TaxiDialogType.FixedRouteDialog);
        // routes is the caller's list itself, not a copy, so filtering changes that list in place.
        this.routes = fixedPriceRoutes;
        routesCopy.addAll(routes);
        // The activity must implement FixedRouteDialogListener, or this cast throws
        // ClassCastException.
        listener = (FixedRouteDialogListener) activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fixedRouteDialogSearchView = findViewById(R.id.fixedRouteDialogSearchView);
        recyclerView = findViewById(R.id.rvFixedRouteButtons);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        Button btnNo = findViewById(R.id.btnFixedPriceRouteSelectedNo);
        btnNo.setOnClickListener(v -> dismiss());

        adapter = new FixedRouteDialogAdapter();
        recyclerView.setAdapter(adapter);

        if(fixedRouteDialogSearchView != null && recyclerView != null && adapter != null){
            // Both typing and submitting run the filter, so the list follows each keystroke.
            fixedRouteDialogSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    adapter.filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    adapter.filter(newText);
                    return true;
                }
            });
        }

    }

    private class FixedRouteViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextView price;
        Button button;
        /**
         * Set on each bind, so a recycled holder reports the route it currently shows.
         */
        int idFixedPriceRoute;

        public FixedRouteViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvFixedRouteListItemName);
            price = itemView.findViewById(R.id.tvFixedRouteListItemPrice);
            button = itemView.findViewById(R.id.btnFixedRouteListItem);
            button.setOnClickListener(v -> {
                // The host is told first, and then the dialog closes, whichever row was pressed.
                listener.onFixedRouteDialogListenerPositiveClick(idFixedPriceRoute);
                dismiss();
            });
        }
    }

    private class FixedRouteDialogAdapter extends RecyclerView.Adapter<FixedRouteViewHolder>{

        @NonNull
        @Override
        public FixedRouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FixedRouteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fixed_route_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FixedRouteViewHolder holder, int position) {
            holder.idFixedPriceRoute = routes.get(position).idFixedPriceRoute;
            holder.name.setText(routes.get(position).location);
            // The price is shown through Double.toString, so 25 appears as "25.0", with no
            // currency or fixed decimals.
            holder.price.setText(Double.toString(routes.get(position).price));
        }

        @Override
        public int getItemCount() {
            return routes.size();
        }

        /**
         * Keeps routes whose location contains the query, ignoring case; "air" keeps a route at
         * "Airport". An empty query restores all routes. Lowercasing uses the default locale, and
         * the whole list is then redrawn.
         */
        public void filter(String text) {
            routes.clear();
            if(text.isEmpty()) {
                routes.addAll(routesCopy);
            } else {
                text = text.toLowerCase();
                for (FixedPriceRoute item : routesCopy) {
                    if (item.location.toLowerCase().contains(text)) {
                        routes.add(item);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

}
