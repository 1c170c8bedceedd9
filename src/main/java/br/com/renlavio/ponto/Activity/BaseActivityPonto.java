/*
 * Gives every screen a shared setup: onCreate sets the subclass layout and then makes its toolbar
 * the action bar. The options menu sends the admin and receipt items to hooks that subclasses can
 * override, and the settings item opens ConfigEmpresaActivity. Code outside any instance can read
 * or change both mode flags through the static getters and setters. The hooks only ever switch the
 * flags on.
 */
package br.com.renlavio.ponto.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.View.ConfigEmpresaActivity;

/**
 * Base of every screen: content from getLayoutId(), the toolbar as action bar and the options menu
 * that turns on the admin and receipt modes. The modes are static, so every screen sees them.
 */
public abstract class BaseActivityPonto extends AppCompatActivity
{
    /**
     * Static, so the value lasts as long as the process. onModoAdmin only sets it to true, and
     * only setModoAdmin(false) turns it off again.
     */
    private static boolean mModoAdmin = false;
    private static boolean mModoComprovante = false;

    /**
     * Null until the system first calls onCreateOptionsMenu.
     */
    protected Menu mMenu;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before startToolBar, because findViewById only searches the
        // content set here.
        setContentView(getLayoutId());
        startToolBar();
    }

    public void startToolBar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar is allowed. No action bar is set here in that case, so the
        // theme's setting stays.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled item returns true so the event stops here. Every other item goes to the
        // superclass.
        switch (item.getItemId())
        {
            case R.id.menu_modo_admin:
                onModoAdmin();
                return true;
            case R.id.menu_modo_comprovante:
                onModoComprovante();
                return true;
            case R.id.menu_configuracoes:
                startActivity(new Intent(this, ConfigEmpresaActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static boolean isModoAdmin()
    {
        return mModoAdmin;
    }

    public static boolean isModoComprovante()
    {
        return mModoComprovante;
    }

    public static void setModoAdmin(boolean modoAdmin)
    {
        mModoAdmin = modoAdmin;
    }

    public static void setModoComprovante(boolean modoComprovante)
    {
        mModoComprovante = modoComprovante;
    }

    /**
     * Subclasses can override this. The base version only raises the flag and never lowers it.
     */
    public void onModoAdmin()
    {
        mModoAdmin = true;
    }

    public void onModoComprovante()
    {
        mModoComprovante = true;
    }
}
