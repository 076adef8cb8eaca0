/*
 * Shows a login screen whose whole layout acts as one button and forwards a tap to the hosting
 * activity's onLoginSelected; onAttach requires that activity to implement LoginFragmentInterface.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class LoginFragment extends Fragment {


private LoginFragmentInterface loginCallback;
  RelativeLayout rlLoginScreen;
  ImageView imgLoginIcon;
  protected static final String TAG = "LoginFragment";
  



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
	    // Get our view
		View view = inflater.inflate(R.layout.fragment_login, container, false);
    
		rlLoginScreen=(RelativeLayout) view.findViewById(R.id.rlLogin);
		imgLoginIcon=(ImageView) view.findViewById(R.id.imgLoginIcon);
		if (null!=imgLoginIcon)
			imgLoginIcon.refreshDrawableState();
		// The whole rlLogin layout triggers login: a tap logs and then calls onLoginSelected.
		rlLoginScreen.setOnClickListener(v->{
            Log.d(TAG, "rlLoginScreen onClick");
            loginCallback.onLoginSelected();

        });

    return view;
  }



    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
		  // imgLoginIcon is assigned only in onCreateView, which runs after attach, so this
		  // refresh is skipped on the first attach.
		  if (null!=imgLoginIcon)
			  imgLoginIcon.refreshDrawableState();
		  // Throws with the activity's name when the interface is missing, so a wrong host fails
		  // at attach rather than at the first tap.
		  loginCallback = (LoginFragmentInterface) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
            + " must implement LoginFragmentInterface");
      }
    }

 


  public interface LoginFragmentInterface
  {
	  public void onLoginSelected();
  }
}
