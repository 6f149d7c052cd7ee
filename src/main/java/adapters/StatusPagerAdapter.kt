package adapters

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.galnovex.status.saver.model.StatusType

/**
 * One page per StatusType, in enum order; each page is an instance of pageClassName with the
 * type in its "extra_type" argument.
 */
class StatusPagerAdapter(
    private val fragment: Fragment,
    private val pageClassName: String,
) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = StatusType.entries.size

    override fun createFragment(position: Int): Fragment =
        fragment.childFragmentManager.fragmentFactory
            .instantiate(fragment.requireContext().classLoader, pageClassName)
            .apply { arguments = bundleOf("extra_type" to StatusType.entries[position]) }

    fun getTabTitle(position: Int): CharSequence = fragment.getString(StatusType.entries[position].titleRes)
}
