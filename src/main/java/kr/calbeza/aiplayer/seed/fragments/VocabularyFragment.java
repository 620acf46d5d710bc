/*
 * Reads the content from the arguments and lists its text subtitle lines, each in a two-line
 * platform row: the original on top and the translation below. Both pass through
 * ContentTextUtils.fromHtml, so markup shows as styling instead of tags. The list is read once in
 * onViewCreated and captured by an anonymous adapter; nothing updates it later.
 */
package kr.calbeza.aiplayer.seed.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.calbeza.aiplayer.seed.R;
import kr.calbeza.aiplayer.seed.api.Content;
import kr.calbeza.aiplayer.seed.utils.ContentTextUtils;

/**
 * Lists the subtitle lines with their HTML styling kept.
 */
public class VocabularyFragment extends Fragment {

    private static final String ARGS_VOCABULARY_CONTENT = "ARGS_VOCABULARY_CONTENT";

    public static VocabularyFragment newInstance(final Content content) {
        final Bundle args = new Bundle();
        // Keeping the content in the arguments lets a recreated fragment read it again in
        // onViewCreated.
        args.putSerializable(ARGS_VOCABULARY_CONTENT, content);
        final VocabularyFragment fragment = new VocabularyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vocabulary, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Content content = (Content) getArguments().getSerializable(ARGS_VOCABULARY_CONTENT);
        // Final so that the anonymous adapter below can use it; every bind indexes into this same
        // list.
        final List<Content.Subtitle> items = content.getTextSubtitles();
        final RecyclerView recyclerView = view.findViewById(R.id.vocabulary_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return new Holder(parent);
            }

            @Override
            public void onBindViewHolder(final Holder holder, final int position) {
                holder.original.setText(ContentTextUtils.fromHtml(items.get(position).getOriginal()));
                holder.translation.setText(ContentTextUtils.fromHtml(items.get(position).getTranslation()));
            }
        });
    }

    /**
     * Static, since the holder needs nothing from the fragment.
     */
    private static class Holder extends RecyclerView.ViewHolder {

        private TextView original;
        private TextView translation;

        private Holder(final ViewGroup parent) {
            // The platform's row already has text1 and text2, so the app needs no layout of its
            // own for it.
            super(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
            original = itemView.findViewById(android.R.id.text1);
            translation = itemView.findViewById(android.R.id.text2);
        }
    }
}
