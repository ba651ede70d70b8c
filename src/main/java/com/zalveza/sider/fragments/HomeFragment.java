/*
 * Home screen where a user types or scans an article code, sees the article preview, and adds a
 * chosen amount with the mobilist button or the package button. Five providers call back through
 * IProviderListener: each start shows the shared loading indicator, and each finish hides it and
 * ends in refreshView. refreshView redraws the account area, enables the add buttons only while
 * currentArticle is set, and rebuilds the preview. Typed codes pass through EditorActionListener
 * and scanned ones through activityResult, and both end in getArticle. An article response can
 * chain a second lookup for a replacement. The repository list requested at startup feeds the
 * repository picker.
 */
package com.zalveza.sider.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.ArticleActivity;
import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.activities.ScanArticleActivity;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.ArticleProvider;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.ItemProvider;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.RepositoryProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;
import com.zalveza.sider.utils.AlertDialogUtils.AlertTwoButtonsListener;
import com.zalveza.sider.utils.Constants;
import com.zalveza.sider.utils.SiderUtils;
import com.zalveza.sider.views.ArticleContentPreviewLayout;

import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

public class HomeFragment extends ContentMenuFragment implements OnClickListener, IProviderListener {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Request code for the scanner. The login screen uses Constants.REQUEST_CODE_LOGIN.
     */
    public static final int ACTIVITY_REQUEST_CODE = 123;
    private static final long TOAST_HELP_DELAY = 10000;

    UserProvider userProvider;
    ItemProvider itemProvider;
    RepositoryProvider repoProvider;
    PackageProvider packageProvider;
    /**
     * Repositories from the last repoProvider list response. It stays null until that response
     * arrives.
     */
    List<? extends Resource> repositories;

    /**
     * Recomputed by each refreshView from the stored preference or the user's default, and also
     * set directly by the repository picker.
     */
    Repository currentSelectedRepo;
    Timer timer;

    /**
     * Normalised id of the last typed or scanned code, reused to retry the lookup after login or a
     * user response.
     */
    String lastScanResult;
    EditText articleCode;
    /**
     * Article shown in the preview. It is null when none is loaded or after any article error,
     * which disables both add buttons.
     */
    Article currentArticle;
    ArticleContentPreviewLayout artPreview;
    Button btnAddToPackage;
    Button btnAddToMobilist;
    Button btnAuth;
    TextView tvAccountCode;
    TextView tvCompanyName;
    TextView tvUserName;


    ArticleProvider articleProvider;

    /**
     * Handles the keyboard Done action on the code field. Other actions return false, so their
     * default handling still runs.
     */
    public class EditorActionListener implements OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // An empty field still consumes Done but starts nothing.
                if (!"".equalsIgnoreCase(articleCode.getText().toString())) {
                    lastScanResult = articleCode.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(articleCode.getWindowToken(), 0);
                    // Whitespace is stripped after the read, so the display spacing, e.g. "012 345
                    // ", does not reach the digit check.
                    lastScanResult = lastScanResult.replaceAll("\\s","");
                    // Only one to nine digits are parsed; anything else (letters, a dot, nothing
                    // left) is an unknown code.
                    if (!lastScanResult.matches("[0-9]{1,9}"))
                        AlertDialogUtils.showSimpleAlertDialog(getActivity(), getString(R.string.article_error_title), getString(R.string.article_code_unknow));
                    else {
                        // At most nine digits, so parseInt cannot overflow: 999999999 is below
                        // Integer.MAX_VALUE. Leading zeros are dropped here, e.g. "00123" becomes
                        // 123.
                        int i = Integer.parseInt(lastScanResult);
                        lastScanResult = Article.getArticleIdAsString(i);
                        // Adds a space after each full group of three characters. "123456" becomes
                        // "123 456 ", and "1234567" becomes "123 456 7" because a short trailing
                        // group gets none.
                        String codeToDisplay = lastScanResult.replaceAll(".{3}", "$0 ");
                        articleCode.setText(codeToDisplay);
                        // Ids longer than six characters get an error dialog instead of a lookup,
                        // while the field still shows the formatted code.
                        if (lastScanResult.length() > 6) {
                            AlertDialogUtils.showSimpleAlertDialog(getActivity(), getString(R.string.article_error_title), getString(R.string.article_code_error));
                        } else
                            getArticle(lastScanResult);

                    }
                }


                // Done is consumed whether or not a lookup started.
                result = true;
            }

            return result;
        }
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // Scanner results arrive under ACTIVITY_REQUEST_CODE, and a login result retries the
        // lookup for the last code.
        if (requestCode == ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Scanned text skips the whitespace stripping and digit check used for typed
                // codes. A non-numeric value is only logged, by getArticle's catch.
                lastScanResult = data.getStringExtra("result");
                articleCode.setText(lastScanResult);
                if (lastScanResult.length() > 6) {
                    AlertDialogUtils.showSimpleAlertDialog(getActivity(), getString(R.string.article_error_title), getString(R.string.article_code_error));
                } else
                    getArticle(lastScanResult);
            }
        } else if (requestCode == Constants.REQUEST_CODE_LOGIN) {
            // Runs whatever the login result code is. getArticle ignores a null lastScanResult, so
            // nothing happens if no code was entered yet.
            getArticle(lastScanResult);
        }
    }

    /**
     * Quantity is the preview amount plus previousQuantity. With 0 it is just the chosen amount.
     * If 3 are already stored and 2 are chosen, the "add" path passes 3 and writes 5.
     */
    private void createUpdateItem(int previousQuantity) {
        final User user = userProvider.getConnectedUser();
        int quantity = artPreview.getCurrentAmount() + previousQuantity;
        Item item = ItemProvider.createItem(user, currentArticle, quantity);

        packageProvider.createUpdateItem(user, item);

        // The confirmation is shown as soon as createUpdateItem returns.
        SiderUtils.infoAnimation(getActivity(), getString(R.string.confirm_add_to_package));
    }

    @Override
    protected void destroyFragment() {
        // All five providers are created in initFragment, which must have run before this.
        userProvider.cancel();
        itemProvider.cancel();
        repoProvider.cancel();
        articleProvider.cancel();
        packageProvider.cancel();
    }

    @Override
    public void dispatchEvent(MenuEvent ev) {
        super.dispatchEvent(ev);
        // On LOGOUT only the view is redrawn. currentArticle and lastScanResult are kept.
        if (ev == MenuEvent.LOGOUT) {
            refreshView();
        }
    }

    /**
     * Parses and re-normalises the id, so callers may pass raw or already normalised ids. The
     * repository comes from the preference stored for the connected user, who may be null when
     * nobody is signed in.
     */
    private void getArticle(String articleId) {
        if (articleId != null) {
            try {
                User user = userProvider.getConnectedUser();
                int artId = Integer.parseInt(articleId);
                String correctArticleId = Article.getArticleIdAsString(artId);
                FragmentActivity activity = getActivity();
                articleProvider.getArticle(correctArticleId, RepositoryProvider.readRepoPref(user, activity));
                // Hides the replacement notice on each lookup. The replaced-article branch calls
                // getArticle first and shows the notice afterwards, so that order keeps it
                // visible.
                activity.findViewById(R.id.article_replacement).setVisibility(View.GONE);
            } catch (NumberFormatException e) {
                // Non-numeric ids are only logged, and no request starts.
                Log.w(TAG, "Article id is not a string: " + articleId, e);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected View initFragment(View v) {
        // Providers must exist before refreshView or getArticle run, since both read userProvider.
        userProvider = new UserProvider(getActivity(), this);
        itemProvider = new ItemProvider(getActivity(), this);
        repoProvider = new RepositoryProvider(getActivity(), this);
        articleProvider = new ArticleProvider(getActivity(), this);
        packageProvider = new PackageProvider(getActivity(), this);

        ((TextView) v.findViewById(R.id.header_title)).setText(getActivity().getString(R.string.home_lowercase));
        artPreview = (ArticleContentPreviewLayout) v.findViewById(R.id.article_preview_home);
        // First draw, with no article and before refreshView has resolved the repository for this
        // view.
        artPreview.buildView(null, userProvider.getConnectedUser(), currentSelectedRepo);
        artPreview.setCurrentActivity(getActivity());

        articleCode = (EditText) v.findViewById(R.id.et_barcode);

        articleCode.setOnEditorActionListener(new EditorActionListener());

        // Tapping the code field clears it for a new entry.
        articleCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((EditText) v).selectAll();
                ((EditText) v).setText("");
            }

        });

        btnAddToPackage = (Button) v.findViewById(R.id.btn_add_to_package);
        btnAddToMobilist = (Button) v.findViewById(R.id.btn_add_to_mobilist);

        v.findViewById(R.id.btn_add_to_mobilist).setOnClickListener(this);
        v.findViewById(R.id.btn_add_to_package).setOnClickListener(this);
        v.findViewById(R.id.article_preview).setOnClickListener(this);
        v.findViewById(R.id.btn_article_detail).setOnClickListener(this);
        v.findViewById(R.id.btn_repo_selection).setOnClickListener(this);

        btnAddToMobilist.setOnClickListener(this);
        btnAddToPackage.setOnClickListener(this);

        v.findViewById(R.id.btn_scan).setOnClickListener(this);

        tvUserName = (TextView) v.findViewById(R.id.auth_field_name);
        tvAccountCode = (TextView) v.findViewById(R.id.auth_field_client_code);
        tvCompanyName = (TextView) v.findViewById(R.id.auth_field_company_name);
        btnAuth = (Button) v.findViewById(R.id.btn_auth0);

        btnAuth.setOnClickListener(this);

        // The success callback stores the list in repositories, and refreshView then resolves
        // currentSelectedRepo against it.
        repoProvider.getRepository();

        // Draws the account area and button states right away, before any response.
        refreshView();

        return v;
    }


    @Override
    public void onClick(View v) {
        final User user = userProvider.getConnectedUser();
        switch (v.getId()) {
            case R.id.btn_add_to_mobilist:
                // Uses currentArticle directly. refreshView enables this button only while an
                // article is loaded.
                Item item = ItemProvider.createItem(user, currentArticle, artPreview.getCurrentAmount());
                itemProvider.createItem(item);
                break;
            case R.id.btn_add_to_package:
                // If the package already holds this article, a dialog offers a choice: the first
                // button writes just the chosen amount, and the second adds it to the stored
                // quantity.
                final Item existingItem = packageProvider.getItem(user, currentArticle);

                if (existingItem == null) {
                    createUpdateItem(0);
                } else {
                    AlertDialogUtils.showTwoButtonsAlertDialog(getActivity(), getString(R.string.item_add_title),
                            getString(R.string.item_add_message), getString(R.string.item_add_replace), getString(R.string.item_add_add), new AlertTwoButtonsListener() {

                                @Override
                                public void onButton1Clicked() {
                                    createUpdateItem(0);
                                }

                                @Override
                                public void onButton2Clicked() {
                                    createUpdateItem(existingItem.getQuantity());
                                }
                            });
                }
                break;
            case R.id.article_preview:
            case R.id.btn_article_detail:
                if (currentArticle != null)
                    startNextActivity(ArticleActivity.newInstance(getActivity(), currentArticle.getArticleId(), artPreview.getCurrentAmount()));
                break;
            case R.id.btn_repo_selection:
                // The list is cast to List<Repository>, and the index picked in the dialog maps
                // straight back into repositories.
                String[] strArray = RepositoryProvider.RepostoriesToStringArray((List<Repository>)repositories);

                AlertDialogUtils.showListAlertDialog(getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a repository reloads the current article, if any, from it and
                        // stores the choice.
                        currentSelectedRepo = (Repository) repositories.get(which);
                        // Without a loaded article, only the preference is written.
                        if (currentArticle != null)
                            articleProvider.getArticle(currentArticle.getArticleId(), currentSelectedRepo.getCode());
                        RepositoryProvider.writeRepoPref(currentSelectedRepo.getCode(), getActivity());
                    }
                }, getString(R.string.select_repo), strArray);
                break;
            case R.id.btn_auth0:
                Intent intent = LoginActivity.newInstance(getActivity());
                // Started through the root activity, so the result arrives in onActivityResult with
                // the login request code.
                startNextActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
                break;
            case R.id.btn_scan:
                intent = new Intent(getActivity(), ScanArticleActivity.class);
                // The scanner's "result" extra is read back in activityResult under this request
                // code.
                startNextActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so account and button state follow whatever changed while
        // another screen was open.
        refreshView();
    }

    @Override
    public void providerFinishedWithError(DataProvider provider, int code, Exception e, String errorMessage, JSONObject data) {
        Log.d(TAG, "Error:" + code + "\"" + errorMessage + "\n" + data);
        String title, msg;
        FragmentActivity activity = getActivity();
        if (provider == articleProvider) {
            // Any article error clears the current article, which disables the add buttons.
            currentArticle = null;
            // Only code 3 with a JSON body shows a dialog. It uses the body's "message" and falls
            // back to the title when that field is missing.
            if (code == 3 && data != null) {
                title = getString(R.string.article_error_title);
                msg = data.optString("message", title);
                AlertDialogUtils.showSimpleAlertDialog(activity, title, msg);
            }
        }

        activity.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        refreshView();
        artPreview.buildView(currentArticle, userProvider.getConnectedUser(), currentSelectedRepo);
    }

    @Override
    public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> ressources, int code, Exception e,
                                            String errorMessage, JSONObject data, int size, int pageNumber, int numberPerPage) {
        getActivity().findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        // Only repoProvider's list is kept. Lists from other providers just trigger the refresh.
        if (provider == repoProvider)
            repositories = ressources;

        refreshView();
    }

    @Override
    public void providerFinishedWithSuccess(DataProvider provider, Resource ressource, int code, Exception e, String errorMessage, JSONObject data) {
        FragmentActivity act = getActivity();
        act.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        if (provider == userProvider) {
            // A user response retries the lookup for the last code.
            getArticle(lastScanResult);
        } else if (provider == articleProvider) {
            Article article = (Article) ressource;

            // A replaced article redirects the lookup to the replacement article. currentArticle
            // keeps its old value until that response arrives.
            if (article.getArticleStatus() == Article.STATUS__REPLACED) {
                // The replacement id is normalised and then shown in the field in groups of three,
                // the same way as a typed code.
                String articleReplace = Article.getArticleIdAsString(Integer.parseInt(article.getArticleReplace()));
                getArticle(articleReplace);
                String codeToDisplay = articleReplace.replaceAll(".{3}", "$0 ");
                articleCode.setText(codeToDisplay);
                act.findViewById(R.id.article_replacement).setVisibility(View.VISIBLE);
            } else
                currentArticle = article;
        } else if (provider == itemProvider) {
            // Confirms an add made with the mobilist button.
            SiderUtils.infoAnimation(getActivity(), getString(R.string.confirm_add_to_mobilist));
        }

        refreshView();
    }

    @Override
    public void providerStarted(DataProvider provider) {
        getActivity().findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
    }

    /**
     * Picks the repository from the stored preference, or from the user's own repository code when
     * the stored value is empty.
     */
    private void refreshView() {
        User user = userProvider.getConnectedUser();

        // auth part if user is null then one button to signin if not display the accound code
        if (user != null) {

            // A name part holding the text "null" counts as missing, and the name line is shown
            // when at least one part is present. First "X" with last "null" gives "X ". When both
            // are "null", the view keeps its previous visibility and text.
            if (!user.getFirstName().equalsIgnoreCase("null") || !user.getLastName().equalsIgnoreCase("null")) {
                tvUserName.setVisibility(View.VISIBLE);
                String userName = "";
                userName = userName + (!user.getFirstName().equalsIgnoreCase("null") ? user.getFirstName() + " " : "");
                userName = userName + (!user.getLastName().equalsIgnoreCase("null") ? user.getLastName() + " " : "");
                tvUserName.setText(userName);
            }

            tvCompanyName.setVisibility(View.VISIBLE);
            tvAccountCode.setText(user.getClientCode());

            tvCompanyName.setText(user.getCompanyName());
            String repoCode = RepositoryProvider.readRepoPref(user, getActivity());
            if ("".equalsIgnoreCase(repoCode))
                repoCode = user.getRepositoryCode();

            // Looked up in repositories, which is null until the repository response arrives.
            currentSelectedRepo = RepositoryProvider.retrieveReposotoryCode(repoCode, repositories);
            btnAuth.setVisibility(View.GONE);
        } else {
            tvUserName.setVisibility(View.GONE);
            tvAccountCode.setText(R.string.no_auth_message);
            tvCompanyName.setVisibility(View.GONE);
            btnAuth.setVisibility(View.VISIBLE);
        }


        // Both add buttons are enabled, and shown in blue, only while an article is loaded.
        if (currentArticle != null) {
            btnAddToMobilist.setTextColor(getResources().getColor(R.color.sider_blue));
            btnAddToPackage.setTextColor(getResources().getColor(R.color.sider_blue));
            btnAddToPackage.setEnabled(true);
            btnAddToMobilist.setEnabled(true);
        } else {
            btnAddToMobilist.setTextColor(getResources().getColor(R.color.result_minor_text));
            btnAddToPackage.setTextColor(getResources().getColor(R.color.result_minor_text));
            btnAddToPackage.setEnabled(false);
            btnAddToMobilist.setEnabled(false);
        }
        // The preview is rebuilt with an amount of 1 on every refresh.
        artPreview.buildView(currentArticle, 1, user, currentSelectedRepo);
    }

}
