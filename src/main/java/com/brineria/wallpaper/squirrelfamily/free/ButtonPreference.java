package com.brineria.wallpaper.squirrelfamily.free;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ButtonPreference extends DialogPreference {
  
    /**
     * These fields are reassigned with fresh views every time onCreateDialogView runs, so they
     * hold only the most recently built dialog's buttons.
     */
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;

    private Context mContext;
    
    private String mSuffix;
  
    /**
     * Namespace URI under which android: attributes of the preference's XML declaration are looked
     * up.
     */
    private static final String androidns = "http://schemas.android.com/apk/res/android";
  
    private String mDialogMessage;


    /**
     * Assigned from outside this class; every click handler calls startActivity on it, so a null
     * value here makes any button click throw.
     */
    WallpaperSettings parentSettings;
    
    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs); 
        mContext = context; 
        // With persistence off, the preference writes nothing to shared preferences.
        setPersistent(false);  
  
        // getAttributeValue returns the raw attribute string, or null when the attribute is
        // absent; a resource reference such as @string/... is returned as written, not resolved to
        // text.
        mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");  
        mSuffix = attrs.getAttributeValue(androidns, "text"); // read android:text value
    }
    
    
    @Override
    protected View onCreateDialogView() { 
    	
    	// The scroll view lets the four rows scroll when they are taller than the dialog's
    	// available height.
    	ScrollView scrollView = new ScrollView(mContext);
  
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL); 
        layout.setPadding(6,6,6,6); 
        
        LinearLayout buttonLayout1 = new LinearLayout(mContext);
        buttonLayout1.setOrientation(LinearLayout.HORIZONTAL); 
        
        ImageView image1 = new ImageView(mContext);
        image1.setBackgroundResource(R.drawable.nightfallmini);
        buttonLayout1.addView(image1);
        
        button1 = new Button(mContext); 
        button1.setText("Nightfall Live Wallpaper");
        
        // One LayoutParams instance is shared by all four buttons. Weight 1.0 with wrap-content
        // width gives each button the row width left over after its image, and any change to lp
        // affects every button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, 
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		1.0f);
        button1.setLayoutParams(lp); 
  
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Uri uri = Uri.parse("market://details?id=com.brineria.wallpaper.nightfall.free");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                parentSettings.startActivity(i);
                
            }
        });
        
        buttonLayout1.addView(button1);

        LinearLayout buttonLayout2 = new LinearLayout(mContext);
        buttonLayout2.setOrientation(LinearLayout.HORIZONTAL); 
        
        ImageView image2 = new ImageView(mContext);
        image2.setBackgroundResource(R.drawable.starlightmini);
        buttonLayout2.addView(image2);
        
        button2 = new Button(mContext); 
        button2.setText("Starlight Live Wallpaper");
        button2.setLayoutParams(lp); 
  
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Uri uri = Uri.parse("market://details?id=com.brineria.wallpaper.starlight.free");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		parentSettings.startActivity(i);
                
            }
        });
        
        buttonLayout2.addView(button2);

        LinearLayout buttonLayout3 = new LinearLayout(mContext);
        buttonLayout3.setOrientation(LinearLayout.HORIZONTAL); 
        
        ImageView image3 = new ImageView(mContext);
        image3.setBackgroundResource(R.drawable.galaxybowlmini);
        buttonLayout3.addView(image3);
                
        button3 = new Button(mContext); 
        button3.setText("Galaxy Bowling 3D");
        button3.setLayoutParams(lp); 
  
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Uri uri = Uri.parse("market://details?id=com.brineria.galaxybowl.free");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		parentSettings.startActivity(i);
                
            }
        });    
        
        buttonLayout3.addView(button3);

        LinearLayout buttonLayout4 = new LinearLayout(mContext);
        buttonLayout4.setOrientation(LinearLayout.HORIZONTAL); 
        
        ImageView image4 = new ImageView(mContext);
        image4.setBackgroundResource(R.drawable.pandamini);
        buttonLayout4.addView(image4);
                
        button4 = new Button(mContext); 
        button4.setText("Panda Chub Live Wallpaper");
        button4.setLayoutParams(lp); 
  
        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Uri uri = Uri.parse("market://details?id=com.tokyopop.wallpaper.panda.free");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		parentSettings.startActivity(i);
                
            }
        });     
        
        
        buttonLayout4.addView(button4);
        
        
        // The order of these calls fixes the top-to-bottom order of the rows in the dialog.
        layout.addView(buttonLayout1);
        layout.addView(buttonLayout2);
        layout.addView(buttonLayout3);
        layout.addView(buttonLayout4);

        
        scrollView.addView(layout);
  
        return scrollView; 
    }
    
    /**
     * Only delegates to the base class; the dialog view needs no extra binding because the
     * listeners were attached when it was built.
     */
    @Override  
    protected void onBindDialogView(View v) {  
    	super.onBindDialogView(v);
    }
  
    /**
     * Delegates unchanged; this class applies no initial value of its own.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {  
    	super.onSetInitialValue(restore, defaultValue);
    }
    
    
}
