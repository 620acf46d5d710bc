/*
 * Chooses the first screen from the stored login, and chooses it again after a logout. onCreate
 * sets up DAO, API and the cleanup of old files before any fragment runs, since the first screen
 * reads DAO.isLogin and the screens it leads to call API.
 */
package kr.calbeza.aiplayer.seed;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import kr.calbeza.aiplayer.seed.api.API;
import kr.calbeza.aiplayer.seed.fragments.CategoryListFragment;
import kr.calbeza.aiplayer.seed.fragments.LoginFragment;
import kr.calbeza.aiplayer.seed.utils.ContentFileUtils;
import kr.calbeza.aiplayer.seed.utils.DAO;

/**
 * Hosts every screen in one container: the login, then the category list with the screens it adds.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DAO.init(this);
        API.init();
        ContentFileUtils.deletePastAllFileAsync(this);
        // On a recreation the fragment manager restores the screen it had, so adding one here
        // would stack a second fragment in the container.
        if (savedInstanceState == null) {
            showFirstScreen();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_logout) {
            DAO.clear();
            // Popping inclusively with a null name empties the whole back stack, so Back after a
            // logout cannot return to a screen of the old session.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setTitle(R.string.app_name);
            // showFirstScreen decides again from DAO.isLogin, now read after the clear.
            showFirstScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFirstScreen() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, DAO.isLogin() ? new CategoryListFragment() : new LoginFragment())
                .commit();
    }
}
