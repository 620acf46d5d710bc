/*
 * Shows the categories returned by API.categories in a RecyclerView, with a progress view while a
 * request runs and a refresh view after a failure or an empty result. onViewCreated sets up the
 * list and starts the first load, and a click on the refresh view loads again. Tapping a row opens
 * a ContentListFragment for that category on top of this one.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.api.Category;
import kr.calbeza.aiplayer.seed.utils.SpacesItemDecoration;

import retrofit2.Call;

public class CategoryListFragment extends Fragment implements View.OnClickListener {
    public final static String TAG = CategoryListFragment.class.getSimpleName();

    private Adapter adapter;
    /**
     * Holds the request from the most recent loadCategories so that onDestroyView can cancel it.
     */
    private Call<List<Category>> call;
    private View progressView;
    private View refreshView;

    public CategoryListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categoy_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.category_list_recycler);
        // The adapter is also stored in a field, because handleResult fills this same instance
        // when the response arrives.
        recyclerView.setAdapter(adapter = new Adapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.default_margin)));

        progressView = view.findViewById(R.id.category_list_progress);
        refreshView = view.findViewById(R.id.category_list_refresh);
        refreshView.setOnClickListener(this);

        // Runs only after progressView and refreshView are assigned, because loadCategories
        // changes their visibility straight away.
        loadCategories();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending request once the views its callback would update are gone.
        API.cancel(call);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(refreshView)) {
            loadCategories();
        }
    }

    public void categoryItemClick(Category category) {
        // Uses add rather than replace, into this fragment's own container id, so this list stays
        // underneath. Pressing back pops the ContentListFragment and shows the list again.
        getFragmentManager().beginTransaction()
                .add(getId(), ContentListFragment.newInstance(category))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(ContentListFragment.TAG)
                .commit();
    }

    private void loadCategories() {
        progressView.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);

        // The list and error branches are checked separately, so a callback that carries both runs
        // both. A successful response hides the refresh view, and handleResult shows it again only
        // when the list is empty.
        call = API.categories((list, error) -> {
            if (list != null) {
                progressView.setVisibility(View.GONE);
                refreshView.setVisibility(View.GONE);
                handleResult(list);
            }
            if (error != null) {
                progressView.setVisibility(View.GONE);
                refreshView.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.msg_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleResult(List<Category> list) {
        // Clears before adding so that a reload replaces the rows instead of appending to them: 3
        // old and 4 new categories give 4 rows, not 7.
        adapter.clear();

        if (list.isEmpty()) {
            progressView.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), R.string.msg_no_data, Toast.LENGTH_SHORT).show();
        } else {
            adapter.addAll(list);
        }

        // notifyDataSetChanged is used because the whole list may have changed, including becoming
        // empty.
        adapter.notifyDataSetChanged();
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        private List<Category> list = new ArrayList<>();

        private void clear() {
            list.clear();
        }

        private void addAll(List<Category> list) {
            this.list.addAll(list);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Category category = list.get(position);
            Glide.with(holder.itemView.getContext()).load(category.getThumbnail()).apply(new RequestOptions().centerCrop()).into(holder.image);
            holder.mainTitle.setText(category.getMainTitle());
            holder.subTitle.setText(category.getSubTitle());
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each category's color must be in a form it accepts, such as "#RRGGBB".
            holder.itemView.setBackgroundColor(Color.parseColor(category.getColor()));
            // Sets a new listener on every bind because holders are reused, so the captured
            // category always matches the row's current position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    categoryItemClick(category);
                }
            });
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView mainTitle;
        private TextView subTitle;

        private Holder(ViewGroup parent) {
            // Passing parent with attachToRoot false gives the row the parent's layout params and
            // leaves attaching to the RecyclerView.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_category, parent, false));
            image = itemView.findViewById(R.id.category_item_image);
            mainTitle = itemView.findViewById(R.id.category_item_main_title);
            subTitle = itemView.findViewById(R.id.category_item_sub_title);
        }
    }
}
