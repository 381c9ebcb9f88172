package com.jd.jdsports.ui.productdetail;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.jd.jdsports.Spin360Fragment;
import com.jd.jdsports.womens.R;

/**
 * Opens 360 images within their own activity.
 */
public class Product360ImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_360_image_gallery);

        //The SKU of the 360 image series
        String sku = getIntent().getStringExtra("SKU");

        // Layouts without this frame get no fragment and show nothing.
        if (findViewById(R.id.spinning_image_content_frame) != null) {

            //If there is a savedInstanceState we don't need to create
            //a new fragment as it will have been saved from before and
            //restored.
            if (savedInstanceState == null) {
                Spin360Fragment fragment = new Spin360Fragment();

                Bundle options = new Bundle();
                // Passed on under the same "SKU" key; it is null when the intent carried none.
                options.putString("SKU", sku);
                fragment.setArguments(options);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.spinning_image_content_frame, fragment)
                        .commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Spin360Fragment sets the visibility of the main menu's items.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
