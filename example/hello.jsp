<%! int hits = 0; %><html><body><% hits++; String who = request.getParameter("who"); %>Hello <%= who %>, visit <%= hits %></body></html>
