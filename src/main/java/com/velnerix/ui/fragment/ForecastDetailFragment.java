package com.velnerix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnerix.adapter.holder.ForecastBigItem;
import com.velnerix.bean.MediaBean;
import com.velnerix.ui.ForecastDetailAty;
import com.velnerix.ui.base.BaseTitleFragment;

/**
 * The forecast passed to ForecastDetailAty: its card with cover, author, start time, subscribe,
 * edit and share.
 */
public class ForecastDetailFragment extends BaseTitleFragment {

    private ForecastBigItem mItem;

    @Override
    protected View onCreateFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mItem = ForecastBigItem.getInstance(getActivity());
        // This screen is the detail itself, so the card does not open it again.
        mItem.container.setOnClickListener(null);
        return mItem.container;
    }

    @Override
    public void initData() {
        MediaBean item = (MediaBean) getActivity().getIntent().getSerializableExtra(ForecastDetailAty.KEY_FORECAST);
        if (item == null) {
            finish();
            return;
        }
        setTitle(item.title);
        mItem.update(item);
    }
}
