package se.obvonia.android.helpers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Use this class when you want to commit a transaction without getting IllegalStateExceptions
 * after the state has been saved.
 */
public class TransactionCommitHelper {



    public static void commit(FragmentManager fm, FragmentTransaction ft){
        // Commits only before state is saved; otherwise, or with a null argument, the transaction
        // is dropped.
        if(ft != null && fm != null && !fm.isStateSaved()){
            ft.commit();
        }
    }
}
