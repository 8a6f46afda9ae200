/*
 * Builds one onboarding slide as a fragment: newInstance packs a title, a description, an image
 * resource and a background resource into the argument bundle, and onCreateView inflates the slide
 * layout and fills it from those same four keys, so the keys written and read must match.
 */
package com.pelnotec.psiv3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One intro slide: a title, an image and a description on a background.
 */
public class IntroFragment extends Fragment {

    public static IntroFragment newInstance(String title, String description, int imageRes, int backgroundRes) {
        IntroFragment fragment = new IntroFragment();
        // The values travel in the arguments bundle rather than in fields, so the framework hands
        // them back when it recreates the fragment through its no-argument constructor.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("imageRes", imageRes);
        args.putInt("backgroundRes", backgroundRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.setBackgroundResource(args.getInt("backgroundRes"));
        ((TextView) view.findViewById(R.id.intro_title)).setText(args.getString("title"));
        ((ImageView) view.findViewById(R.id.intro_image)).setImageResource(args.getInt("imageRes"));
        ((TextView) view.findViewById(R.id.intro_description)).setText(args.getString("description"));
        return view;
    }
}
