/*
 * Logs a user in through the connection manager and keeps the login history in AppDataManager.
 * login2 reuses a matching history entry from findUser or builds a new User, then logs in on a
 * background thread. It fills the identity fields from the roster manager's id and saves the user,
 * then reports the result to the UserView on the main thread.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.ArrayList;

import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.UserView;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.util.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class LoginPresenter extends BasePresenter<UserView> {

	/**
	 * Filled from the login history on the first findUser call and not reloaded afterwards.
	 */
	private ArrayList<User> cachedUsers;

	public ArrayList<User> getUsers(){
		ArrayList<User> users = AppDataManager.getInstance().getLoginHistory();
		// Returns an empty list instead of null so callers can iterate without a check.
		return users == null ? new ArrayList<User>() : users;
	}

	public User getCurrentUser(){
		return AppDataManager.getInstance().getLoggedUser();
	}

	public void saveUser(User user){
		AppDataManager.getInstance().saveLoggedUser(user);
		AppDataManager.getInstance().addLoginHistory(user);
	}

	/**
	 * The first entry whose uid, username or mobile equals name wins; returns null when none
	 * match. name must be non-null.
	 */
	public User findUser(String name){
		if (cachedUsers == null)
			cachedUsers = getUsers();

		for(User user : cachedUsers){
			if(name.equals(user.uid) || name.equals(user.username) || name.equals(user.mobile))
				return user;
		}
		return null;
	}

	public void login2(final String username, final String password){
		addSubscription(Observable.create(new Observable.OnSubscribe() {
			@Override
			public void call(Object o) {
				subscribe((Subscriber) o);
			}
			public void subscribe(Subscriber<? super User> subscriber) {
				try {
					User user = findUser(username);
					if(user == null){
						user = new User();
						user.username = username;
						user.password = password;
					}
					user.password = password;
					// Logs in with the name as typed, not the stored uid. A failure throws
					// LinkusException, so nothing reaches doOnNext and the user is not saved.
					ManagerFactory.getConnectionManager().login(username, password);
					user.JID = ManagerFactory.getRosterManager().getLID();
					// Smack's StringUtils splits the JID, so "abc@host/res" gives the bare address
					// "abc@host" and uid "abc".
					user.userBareAddress = StringUtils.parseBareAddress(user.JID);
					user.uid = StringUtils.parseName(user.JID);
					// Resets any logout state left from an earlier session before the user is
					// saved.
					user.exitLogin = false;
					user.logoutErrorCode = 0;
					user.logoutErrorMsg = null;
					subscriber.onNext(user);
				} catch (LinkusException e) {
					subscriber.onError(e);
				}
			}
		})
		.doOnNext(new Action1() {
			// Placed before the scheduler transformer, so saving happens upstream of any thread
			// switch it adds and before the view sees the user.
			@Override public void call(Object o) {save((User)o);}
			public void save(User user) {
				saveUser(user);
			}
		})
		.compose(RxSchedulers.ioToMainTransformer())
		.subscribe(new LinkusSubscriber<User>() {
			@Override
			public void onStart() {
				super.onStart();
				view.showEmptyTip();
			}
			@Override public void onValue (User value) {
				view.showEmpty();
				view.showUser(value);
			}
			@Override public void onLinkusError (LinkusException e) {
				view.showEmpty();
				view.onError(e);
			}
		}));
	}
}
