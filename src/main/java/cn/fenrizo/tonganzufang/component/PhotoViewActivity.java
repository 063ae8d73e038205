package cn.fenrizo.tonganzufang.component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenrizo.tonganzufang.R;

import com.lzy.okgo.OkGo;

import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Shows the "imgPaths" images (http(s) URLs or file paths) one a page, starting at
 * "currentPosition".
 */
public class PhotoViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        final ArrayList<String> paths = getIntent().getStringArrayListExtra("imgPaths");
        ViewPager pager = findViewById(R.id.photo_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so comparing
                // identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(PhotoViewActivity.this);
                image.setBackgroundColor(0xFF333333);
                load(image, paths.get(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter, so the index has pages to land on.
        pager.setCurrentItem(getIntent().getIntExtra("currentPosition", 0));
    }

    private void load(final ImageView image, final String path) {
        // Each page gets its own thread because the network call and the decoding block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    try (ResponseBody body = OkGo.getInstance().getOkHttpClient()
                            .newCall(new Request.Builder().url(path).build()).execute().body()) {
                        // try-with-resources closes the response body once decoded; on a failed
                        // request bitmap stays null.
                        bitmap = BitmapFactory.decodeStream(body.byteStream());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(path);
                }
                final Bitmap loaded = bitmap;
                // The ImageView is touched only on its UI thread through post; a null bitmap
                // leaves the page showing just its background colour.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        image.setImageBitmap(loaded);
                    }
                });
            }
        }).start();
    }
}
