/*
 * Walks the user through choosing a company, then a department of it, then a purpose of that
 * department. Each choice is offered as a list of checkbox rows that the host shows through
 * IOnAction, and the host reports the pick back through the three public selection methods.
 * Companies and departments come from one departments array in the arguments, grouped by company
 * id. A company or department level with a single option is picked automatically when nothing is
 * chosen yet. Changing a higher choice clears the lower ones and tells the host with null, and in
 * register mode the purpose step is hidden and skipped.
 */
package se.obvonia.android.mobitime.payment.invoiceCompany.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompany;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyDepartment;
import se.obvonia.android.mobitime.payment.invoiceCompany.Models.InvoiceCompanyPurpose;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.animations.EndAnimatorListener;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.RowType;

public class InvoiceSelectionFragment extends XFragment {
    /**
     * Null when the host does not implement IOnAction and after detach; each call checks it.
     */
    private IOnAction onAction;
    /**
     * Argument keys are the departments array and the register flag; the three private keys below
     * are used only for saved state.
     */
    public static final String KEY_COMPANIES_DEPARTMENTS = "key_companies";
    public static final String KEY_REGISTER = "key_register";
    private static final String KEY_COMPANY = "key_company";
    private static final String KEY_DEPARTMENT = "key_department";
    private static final String KEY_PURPOSE = "key_purpose";

    @BindView(R.id.editTextCompany)
    protected EditText etCompany;
    @BindView(R.id.editTextDepartment)
    protected EditText etDepartment;
    @BindView(R.id.editTextPurpose)
    protected EditText etPurpose;

    /**
     * Company id to company, taken from the departments' company fields.
     */
    private HashMap<String, InvoiceCompany> companyHashMap;
    /**
     * Company id to that company's departments, in argument order.
     */
    private HashMap<String, List<InvoiceCompanyDepartment>> departmentHashMap;

    /**
     * Current choices, each null until chosen or restored; a new company clears department and
     * purpose, and a new department clears purpose.
     */
    private InvoiceCompany company;
    private InvoiceCompanyDepartment department;
    private InvoiceCompanyPurpose purpose;
    private boolean isRegister;

    public interface IOnAction {
        void onSelectCompany(TextCheckboxData[] checkboxDatas);
        void onSelectDepartment(TextCheckboxData[] checkboxDatas);
        void onSelectPurpose(TextCheckboxData[] checkboxDatas);

        void onCompanySelected(InvoiceCompany company, String invoiceAddress);
        void onDepartmentSelected(InvoiceCompanyDepartment department);
        void onPurposeSelected(InvoiceCompanyPurpose purpose);

        void onInvoiceSelectionAnimationEnd();
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);

        try {
            onAction = (IOnAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onAction = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_COMPANY, company);
        outState.putSerializable(KEY_DEPARTMENT, department);
        outState.putSerializable(KEY_PURPOSE, purpose);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            company = (InvoiceCompany) savedInstanceState.getSerializable(KEY_COMPANY);
            department = (InvoiceCompanyDepartment) savedInstanceState.getSerializable(KEY_DEPARTMENT);
            purpose = (InvoiceCompanyPurpose) savedInstanceState.getSerializable(KEY_PURPOSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invoice_selection_layout, container, false);
        ButterKnife.bind(this, rootView);
        Bundle args = getArguments();
        etCompany.requestFocus();
        // Arguments are required here; the register flag defaults to false.
        isRegister = args.getBoolean(KEY_REGISTER, false);
        companyHashMap = new HashMap<>();
        departmentHashMap = new HashMap<>();

        // Group the departments per company id, starting a new list whenever an unseen company appears
        InvoiceCompanyDepartment[] departments = (InvoiceCompanyDepartment[]) args.getSerializable(KEY_COMPANIES_DEPARTMENTS);
        if (departments != null) {
            String key = null;
            List<InvoiceCompanyDepartment> departmentList = new ArrayList<>();
            for (InvoiceCompanyDepartment idep : departments) {
                // companyHashMap gains the id only a few lines below, so a fresh list is started
                // only for the first department of each company; for departments A1, B1, A2 the
                // result is A to [A1, A2] and B to [B1].
                if (!companyHashMap.containsKey(idep.company.id)) {
                    departmentHashMap.put(idep.company.id, new ArrayList<InvoiceCompanyDepartment>());
                }
                departmentList = departmentHashMap.get(idep.company.id);

                key = idep.company.id;
                // A later department of the same company replaces the stored company object with
                // its own copy.
                companyHashMap.put(key, idep.company);

                departmentList.add(idep);
            }
        }

        // Restored choices refill their fields and enable the field below each one.
        if (company != null) {
            etCompany.setText(company.name);
            etDepartment.setEnabled(true);
        }
        if (department != null) {
            etDepartment.setText(department.name);
            etDepartment.setEnabled(true);
            etPurpose.setEnabled(true);
        }
        if (purpose != null) {
            etPurpose.setText(purpose.name);
            etPurpose.setEnabled(true);
        }

        // The company step is opened or auto-chosen only on first creation; after recreation the
        // user reopens a list by tapping.
        if (savedInstanceState == null) {
            showCompanieList();
        }

        if (isRegister) {
            etPurpose.setVisibility(View.GONE);
        }

        return rootView;
    }

    @OnClick(R.id.editTextCompany)
    protected void onCompanyClick(View view) {
        showCompanieList();
    }

    @OnClick(R.id.editTextDepartment)
    protected void onDepartmentClick(View view) {
        showDepartmentList();
    }

    @OnClick(R.id.editTextPurpose)
    protected void onPurposeClick(View view) {
        showPurposeList();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            anim.addListener(new EndAnimatorListener(new EndAnimatorListener.IOnEndAnimation() {
                @Override
                public void onEndAnimation(Animator animator) {
                    if (onAction != null) {
                        onAction.onInvoiceSelectionAnimationEnd();
                    }
                }
            }));
            return anim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Needs a chosen company. With more than one department it sends checkbox rows to the host,
     * with the current department ticked; otherwise it picks the single department when none is
     * chosen.
     */
    private void showDepartmentList() {
        etDepartment.setEnabled(true);

        if (company != null) {
            List<InvoiceCompanyDepartment> departmentList = departmentHashMap.get(company.id);
            // For example two departments produce a two-row list; one department is chosen at once
            // and reported, then the purpose step follows outside register mode; zero departments
            // do nothing.
            if (departmentList.size() > 1) {
                TextCheckboxData[] listData = new TextCheckboxData[departmentList.size()];
                InvoiceCompanyDepartment idep = department;

                for (int i = 0; i < listData.length; i++) {
                    // Each row carries the department itself as its tag, which
                    // onDepartmentSelected casts back.
                    TextCheckboxData rowData = new TextCheckboxData(RowType.ROW_CHECKBOX, departmentList.get(i).name, null, XPaint.textSize, idep != null && idep.equals(departmentList.get(i)), departmentList.get(i));
                    listData[i] = rowData;
                }

                if (onAction != null) {
                    onAction.onSelectDepartment(listData);
                }
            } else {
                if (department == null) {
                    if (departmentList.size() > 0) {
                        department = departmentList.get(0);
                        etDepartment.setText(department.name);
                        if (onAction != null) {
                            onAction.onDepartmentSelected(department);
                        }
                        if (!isRegister) {
                            showPurposeList();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null argument keeps the current company and reapplies it, so company must already be set
     * in that case.
     */
    public void onCompanySelected(TextCheckboxData checkboxData) {
        if (checkboxData != null) {
            company = (InvoiceCompany) checkboxData.tag;
        }

        // When not added, the choice is stored but the views and host are not updated.
        if (isAdded()) {
            etCompany.setText(company.name);
            if (onAction != null) {
                onAction.onCompanySelected(company, getInvoiceAddress(company));
            }
            // A new company makes the lower choices stale, so their fields return to placeholder
            // text, the choices are nulled and the host hears null for both before the department
            // step opens.
            etDepartment.setText(getString(R.string.tr_16_585));
            department = null;
            etPurpose.setText(getString(R.string.tr_16_460));
            purpose = null;
            if (onAction != null) {
                onAction.onDepartmentSelected(null);
                onAction.onPurposeSelected(null);
            }
            showDepartmentList();
        }
    }

    /**
     * Same pattern one level down: a null argument reapplies the current department, and the
     * purpose is reset before the purpose step opens outside register mode.
     */
    public void onDepartmentSelected(TextCheckboxData checkboxData) {
        if (checkboxData != null) {
            department = (InvoiceCompanyDepartment) checkboxData.tag;
        }

        if (isAdded()) {
            etDepartment.setText(department.name);
            if (onAction != null) {
                onAction.onDepartmentSelected(department);
            }
            etPurpose.setText(getString(R.string.tr_16_460));
            purpose = null;
            if (onAction != null) {
                onAction.onPurposeSelected(null);
            }
            if (!isRegister) {
                showPurposeList();
            }
        }
    }

    /**
     * Last step; a null argument reapplies the current purpose, which must then be set.
     */
    public void onPurposeSelected(TextCheckboxData checkboxData) {
        if (checkboxData != null) {
            purpose = (InvoiceCompanyPurpose) checkboxData.tag;
        }

        if (isAdded()) {
            etPurpose.setText(purpose.name);
            if (onAction != null) {
                onAction.onPurposeSelected(purpose);
            }
        }
    }

    /**
     * Joins a label, a colon and newline, the invoice address, a blank line and a closing text;
     * label L, address X and text T give "L:\nX\n\nT".
     */
    private String getInvoiceAddress(InvoiceCompany inviceCompany) {
        StringBuilder builder = new StringBuilder(getString(R.string.tr_16_466));
        builder.append(":\n");
        builder.append(inviceCompany.invoiceAddress);
        builder.append("\n\n");
        builder.append(getString(R.string.tr_16_580));
        return builder.toString();
    }

    /**
     * Unlike the other steps it never auto-selects; it sends rows only when the department has at
     * least one purpose, ticking the current one.
     */
    private void showPurposeList() {
        etPurpose.setEnabled(true);

        if (department != null) {
            InvoiceCompanyPurpose[] purposes = department.purposeList;
            if (purposes != null && purposes.length > 0) {
                List<TextCheckboxData> listItems = new ArrayList<>();
                InvoiceCompanyPurpose ipur = purpose;

                for (int i = 0; i < purposes.length; i++) {
                    TextCheckboxData rowData = new TextCheckboxData(RowType.ROW_CHECKBOX, purposes[i].name, null, XPaint.textSize, ipur != null && ipur.equals(purposes[i]), purposes[i]);
                    listItems.add(rowData);
                }

                TextCheckboxData[] listData = listItems.toArray(new TextCheckboxData[listItems.size()]);
                if (onAction != null) {
                    onAction.onSelectPurpose(listData);
                }
            }
        }
    }

    /**
     * Company order follows HashMap iteration, not the order of the arguments.
     */
    private void showCompanieList() {
        InvoiceCompany[] tmp = new InvoiceCompany[companyHashMap.size()];
        InvoiceCompany[] companies = companyHashMap.values().toArray(tmp);

        InvoiceCompany icom = company;

        // With more than one company the host shows the list; one company with none chosen is
        // taken at once and the department step follows; no companies does nothing.
        if (companies.length > 1) {
            TextCheckboxData[] listData = new TextCheckboxData[companies.length];
            for (int i = 0; i < listData.length; i++) {
                // Rows are labelled with toString(), whereas onCompanySelected shows the company's
                // name.
                TextCheckboxData rowData = new TextCheckboxData(RowType.ROW_CHECKBOX, companies[i].toString(), null, XPaint.textSize, icom != null && icom.equals(companies[i]), companies[i]);
                listData[i] = rowData;
            }
            if (onAction != null) {
                onAction.onSelectCompany(listData);
            }
        } else {
            if (company == null) {
                if (companies.length > 0) {
                    company = companies[0];
                    etCompany.setText(company.toString());
                    if (onAction != null) {
                        // On this auto path the host receives the raw invoice address, not the
                        // text getInvoiceAddress builds.
                        onAction.onCompanySelected(company, company.invoiceAddress);
                    }
                    showDepartmentList();
                }
            }
        }
    }
}
