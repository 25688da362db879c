/*
 * Shows one onboarding page. newInstance packs a title, a description, an image resource and an
 * icon resource into the fragment's arguments, and onCreate unpacks them into fields. onCreateView
 * then inflates the page layout and picks which image view is filled and whether the circular tip
 * icon appears, based on the image resource. Keeping the values in the arguments lets them survive
 * when the system recreates the fragment.
 */
package com.zalrafen.driviantasks.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalrafen.driviantasks.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

public class OnBoardingTipFragment extends Fragment {

    private int imageResource, iconResource;
    private String titleStr, descriptionStr;

    /**
     * The framework needs this no-argument constructor to recreate the fragment. Create pages
     * through newInstance so that the arguments are set.
     */
    public OnBoardingTipFragment() {
        // Required empty public constructor
    }

    public static OnBoardingTipFragment newInstance(String title, String description, int image, int icon) {
        OnBoardingTipFragment onBoardingTipFragment = new OnBoardingTipFragment();
        Bundle args = new Bundle();
        args.putInt("someImage", image);
        args.putString("someTitle", title);
        args.putString("someDescription", description);
        args.putInt("someIcon", icon);
        onBoardingTipFragment.setArguments(args);
        return onBoardingTipFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments are required, so a fragment built with the bare constructor throws here. If a
        // key is absent, the image falls back to the launcher icon and the icon falls back to 0.
        imageResource = Objects.requireNonNull(getArguments()).getInt("someImage", R.mipmap.ic_launcher);
        titleStr = getArguments().getString("someTitle");
        descriptionStr = getArguments().getString("someDescription");
        iconResource = getArguments().getInt("someIcon");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_on_boarding, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(titleStr);
        ((TextView) view.findViewById(R.id.description)).setText(descriptionStr);
        CircleImageView tipIcon = (CircleImageView) view.findViewById(R.id.tip_circular_image);
        CircleImageView tipIconShadow = (CircleImageView) view.findViewById(R.id.tip_circular_image_with_shadow);

        // Two specific images hide the tip icon and its shadow: the red-background logo goes in
        // the first image view, and the start image goes in the second. Any other image also goes
        // in the second view and shows the icon.
        switch (imageResource){
            case R.drawable.logo_vertical_red_background:
                ((ImageView) view.findViewById(R.id.image)).setImageResource(imageResource);
                tipIcon.setVisibility(View.GONE);
                tipIconShadow.setVisibility(View.GONE);

                break;
            case R.drawable.onboarding_start_image:
                ((ImageView) view.findViewById(R.id.image2)).setImageResource(imageResource);
                tipIcon.setVisibility(View.GONE);
                tipIconShadow.setVisibility(View.GONE);

                break;
            default:
                ((ImageView) view.findViewById(R.id.image2)).setImageResource(imageResource);
                tipIcon.setVisibility(View.VISIBLE);
                tipIconShadow.setVisibility(View.VISIBLE);
                // Pages that reach this branch must be given a real icon resource, because
                // ContextCompat.getDrawable cannot load resource id 0.
                tipIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), iconResource));
                break;
        }

        return view;
    }
}
