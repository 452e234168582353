// Submit the table form (its selection), then navigate to href
function Table_submitAndNavigate(formName, href) {
	var form = document.forms[formName];
	form.elements['redirect_href'].value = href;
	form.submit();
}
