/*
 * Collects a phone number and an optional message, checks the number against the selected country
 * and opens an api.whatsapp.com send link, aimed at an installed client found by findClient when
 * there is one. The country list and the current selection live in the activity-scoped view model.
 * onViewCreated asks it to load both, and observers push the list into the adapter and refresh the
 * formatter, prefix and highlighted row on every selection. A row picked in the dialog calls
 * onCountrySelected, which updates the view model, so the change comes back through that same
 * observer.
 */
package com.galnovex.status.saver.fragments.message

import adapters.CountryAdapter
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.core.net.toUri
import androidx.core.view.doOnPreDraw
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import utils.findClient
import com.galnovex.status.saver.R
import com.galnovex.status.saver.WhatSaveViewModel
import com.galnovex.status.saver.extensions.normalizeText
import com.galnovex.status.saver.extensions.showToast
import com.galnovex.status.saver.extensions.startActivitySafe
import com.galnovex.status.saver.fragments.base.BaseFragment
import com.galnovex.status.saver.model.Country
import databinding.DialogCountryListBinding
import databinding.FragmentMessageBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import listeners.OnCountrySelectedListener
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import com.google.android.material.transition.MaterialFadeThrough

class MessageFragment : BaseFragment(R.layout.fragment_message), OnCountrySelectedListener {

    /**
     * Set in onViewCreated and cleared in onDestroyView, so requireBinding throws if it is called
     * outside the view's lifetime.
     */
    private var binding: FragmentMessageBinding? = null
    private val viewModel by activityViewModel<WhatSaveViewModel>()
    private val phoneNumberUtil by inject<PhoneNumberUtil>()
    private var adapter: CountryAdapter? = null
    private var dialog: Dialog? = null
    private var phoneWatcher: PhoneNumberFormattingTextWatcher? = null

    private fun requireBinding() = binding!!

    private fun setupViews() {
        // The adapter starts from the view model's current countries; later lists arrive through
        // the countriesLiveData observer, which calls setCountries.
        adapter = CountryAdapter(requireContext(), viewModel.countries, this)
        // dialog with the list of countries to pick from
        val dialogBinding = DialogCountryListBinding.inflate(layoutInflater)
        dialogBinding.countryList.also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.select_country)
            .setView(dialogBinding.root)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * The country's isoCode is the default region, so a national number can be typed without its
     * dial code. Returns null when parsing throws or the number is not valid for that region;
     * otherwise returns the E.164 form, a plus sign followed by the digits.
     */
    private fun formatE164(phoneNumber: String?, country: Country): String? {
        val number = try {
            phoneNumberUtil.parse(phoneNumber, country.isoCode)
        } catch (e: NumberParseException) {
            null
        }
        return if (number == null || !phoneNumberUtil.isValidNumberForRegion(number, country.isoCode))
            null
        else
            phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
    }

    private fun sendMessage() {
        val phoneText = requireBinding().phoneInput.text?.toString()
        // With no country selected yet, the tap does nothing and shows no toast.
        val country = viewModel.selectedCountry ?: return

        val e164 = formatE164(phoneText, country)
        if (e164 == null) {
            showToast(R.string.invalid_phone_number)
            return
        }

        val text = requireBinding().messageInput.text?.toString()
            ?.normalizeText()
        // final url that will be used
        val url = buildString {
            append("https://api.whatsapp.com/send?phone=")
            append(e164)
            // A blank or missing message leaves out the text parameter, so the link carries only
            // the phone number.
            if (!text.isNullOrBlank()) {
                append("&text=")
                append(text)
            }
        }.toUri()

        val intent = Intent(Intent.ACTION_VIEW, url)
        // if there was at least a client installed, we will use it no matter what
        val client = requireContext().findClient()
        // Without a client the intent stays implicit, and the system resolves it to any app that
        // handles the link.
        if (client != null)
            intent.setPackage(client.packageName)

        // The callback's second argument reports whether the launch failed; only a failure shows a
        // toast.
        startActivitySafe(intent) { _, failed ->
            if (failed)
                showToast(R.string.client_not_found)
        }

        // Navigates back right after the launch attempt, whether or not it succeeded.
        findNavController().navigateUp()
    }

    override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateMenu(menu, inflater)
        // Drops the refresh and about entries from the menu built by the base fragment.
        menu.removeItem(R.id.menu_refresh)
        menu.removeItem(R.id.menu_about)
    }

    override fun onCountrySelected(country: Country) {
        viewModel.selectCountry(country)
        dialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismissing here keeps the dialog from outliving the view that created it.
        dialog?.dismiss()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentMessageBinding.bind(view)
        // transitions
        postponeEnterTransition()
        enterTransition = MaterialFadeThrough().addTarget(view)
        reenterTransition = MaterialFadeThrough().addTarget(view)
        // start the transition right before the view is drawn
        view.doOnPreDraw { startPostponedEnterTransition() }
        // setup toolbar, views and configure LiveData
        setupViews()
        requireStatusesActivity().setSupportActionBar(requireBinding().toolbar)

        requireBinding().phoneLayout.setEndIconOnClickListener { dialog?.show() }
        requireBinding().sendButton.setOnClickListener { sendMessage() }

        viewModel.countriesLiveData.observe(viewLifecycleOwner) { list ->
            adapter?.setCountries(list)
        }
        viewModel.selectedCountryLiveData.observe(viewLifecycleOwner) { country ->
            // remove the previous watcher
            phoneWatcher?.also(requireBinding().phoneInput::removeTextChangedListener)
            // we have a new country selected, the phone number formatter needs to know about it
            phoneWatcher = PhoneNumberFormattingTextWatcher(country.isoCode).also {
                // with a new instance of the phone auto formatter
                requireBinding().phoneInput.addTextChangedListener(it)
            }
            // set the prefix text with the new country
            requireBinding().phoneLayout.prefixText = country.dialCode
            // update the list too
            adapter?.setSelectedIsoCode(country.isoCode)
        }

        // Loading both values after the observers are attached means their results reach the
        // adapter and the phone input.
        viewModel.loadCountries()
        viewModel.loadSelectedCountry()
    }
}
